package com.obrinix.model

/** A topic together with its module and materials. */
data class TopicDetails(
    val topic: Topic,
    val module: Module,
    val materials: List<TopicMaterialItem>,
)
