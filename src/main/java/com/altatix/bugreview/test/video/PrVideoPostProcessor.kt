package com.altatix.bugreview.test.video

import java.nio.file.Path

interface PrVideoPostProcessor {
    data class Artifacts(
        val poster: Path? = null,
        val gif: Path? = null,
    )

    // By default no poster or GIF is made.
    suspend fun produceArtifacts(input: Path, output: Path): Artifacts = Artifacts()

    /**
     * Same default as produceArtifacts: returns an empty Artifacts with no poster or GIF.
     */
    suspend fun rebuildArtifacts(input: Path, output: Path): Artifacts = Artifacts()
}
