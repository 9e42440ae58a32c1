// Stand-in for the LiteRT-LM engine: the real one needs Android's native libraries and a
// multi-gigabyte model. It opens the model file as a load does, and its model answers with the
// text it was given.
package com.google.ai.edge.litertlm

import java.io.File
import java.io.FileInputStream

sealed class Backend {
    class CPU : Backend()
}

class EngineConfig(val modelPath: String, val backend: Backend)

class Engine(private val config: EngineConfig) : AutoCloseable {
    /** The model file, held open while the engine is loaded, as a real engine keeps its model. */
    private var model: FileInputStream? = null

    /** Throws as a failed load does when the model file cannot be read (a directory, say). */
    fun initialize() {
        model = File(config.modelPath).inputStream().also { it.read() }
    }

    override fun close() {
        model?.close()
    }

    fun createConversation() = Conversation()
}

class Conversation : AutoCloseable {
    fun sendMessage(contents: List<Any?>): String = contents.text()

    /** Hands the answer to the callback in pieces, word by word, before returning. */
    fun sendMessageAsync(contents: List<Any?>, callback: (String) -> Unit) {
        Regex("""\S+\s*|\s+""").findAll(contents.text()).forEach { callback(it.value) }
    }

    /** The stand-in's conversation holds nothing of its own to release. */
    override fun close() {}
}
