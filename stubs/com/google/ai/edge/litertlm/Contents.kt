// Stand-in for LiteRT-LM's message contents: a text input, and the stand-in model's answer to a
// message, its inputs' texts joined.
package com.google.ai.edge.litertlm

class InputText(val text: String)

internal fun List<Any?>.text() = filterIsInstance<InputText>().joinToString("") { it.text }
