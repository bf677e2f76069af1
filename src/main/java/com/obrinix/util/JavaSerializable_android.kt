package com.obrinix.util
