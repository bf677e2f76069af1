package com.obrinix.model

/**
 * A flattened representation of a topic together with the module it belongs to
 */
data class DisplayTopic(val topic: Topic, val module: ModuleWithTopics)
