/*
 * Bridges an on-device language model to React Native JavaScript. A model file path is kept in
 * private shared preferences. warmup builds a LiteRT-LM Engine on the CPU backend from that path.
 * generate and generateStream turn a system prompt and chat messages into one turn-tagged prompt
 * and run it on a new background thread. The engine, the ready flag and the path the engine was
 * loaded from are shared by all calls, so the expected order is registerModelPath, then warmup,
 * then generation; deleteModel resets all of it. No promise here is ever rejected: failures
 * resolve with stopReason, errorCode or note fields, and streaming also reports through events.
 */
package vip.openyc.app

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig

class OpenYCLocalLLMModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val PREFS_NAME = "openyc_local_avatar_prefs"
        private const val KEY_MODEL_PATH = "local_model_path"
        private const val KEY_DOWNLOADED = "model_downloaded"
        private const val KEY_MODEL_FORMAT = "local_model_format"
    }

    /**
     * Resolved on first use, so the preferences file is not opened until some method reads or
     * writes the stored path.
     */
    private val prefs by lazy {
        reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Set by warmup only after initialize succeeds, and cleared by deleteModel or by a failed
     * warmup.
     */
    private var engine: Engine? = null
    private var isInferenceReady = false
    /**
     * Path the current engine was loaded from; isModelReady compares it with the stored path, so
     * registering a new path reads as not ready until warmup runs again.
     */
    private var loadedModelPath: String = ""

    override fun getName(): String = "OpenYCLocalLLM"

    /**
     * An empty string stands for no configured model throughout the module, including when the key
     * was never written or has been cleared.
     */
    private fun getStoredModelPath(): String = prefs.getString(KEY_MODEL_PATH, "") ?: ""

    /**
     * The downloaded flag mirrors whether the path is non-empty. apply() writes asynchronously,
     * but later reads through the same preferences object already see the new value.
     */
    private fun saveModelPath(path: String) {
        prefs.edit()
            .putString(KEY_MODEL_PATH, path)
            .putBoolean(KEY_DOWNLOADED, path.isNotEmpty())
            .apply()
    }

    /**
     * Takes the lowercased text after the last dot: "/data/m.TASK" gives "task", "model" with no
     * dot gives "" and so "unknown", and "/a.b/model" gives "b/model", also "unknown".
     */
    private fun detectModelFormat(path: String): String {
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "litertlm" -> "litertlm"
            "task" -> "task"
            "tflite" -> "tflite"
            else -> "unknown"
        }
    }

    /**
     * Reads the "messages" array from the map. Null entries are skipped, a missing role counts as
     * user, unknown roles are sent as user, and empty system messages are dropped. For system "Be
     * brief" and one user "Hi" the result is "<|turn|>system\nBe
     * brief<|turn|>\n<|turn|>user\nHi<|turn|>\n<|turn|>model\n".
     */
    private fun formatPrompt(messages: ReadableMap?, systemPrompt: String?): String {
        val turns = mutableListOf<String>()
        if (!systemPrompt.isNullOrEmpty()) {
            turns.add("<|turn|>system\n$systemPrompt<|turn|>")
        }
        messages?.getArray("messages")?.let { arr ->
            for (i in 0 until arr.size()) {
                val msg = arr.getMap(i) ?: continue
                val role = msg.getString("role") ?: "user"
                val content = msg.getString("content") ?: ""
                when (role) {
                    "user" -> turns.add("<|turn|>user\n$content<|turn|>")
                    "assistant" -> turns.add("<|turn|>model\n$content<|turn|>")
                    "system" -> if (content.isNotEmpty()) turns.add("<|turn|>system\n$content<|turn|>")
                    else -> turns.add("<|turn|>user\n$content<|turn|>")
                }
            }
        }
        // The final model turn is left open, with no closing marker, so the engine's reply
        // continues as that turn.
        turns.add("<|turn|>model\n")
        return turns.joinToString("\n")
    }

    /**
     * Rebuilt on every call from the stored path and the ready flag. downloaded reflects only that
     * a path is stored, not that the file exists, and inferenceReady ignores whether the loaded
     * path matches. Callers override individual keys on the returned map, and each put replaces
     * the earlier value.
     */
    private fun buildStatusMap(): WritableMap {
        val storedPath = getStoredModelPath()
        val format = detectModelFormat(storedPath)
        return WritableNativeMap().apply {
            putString("modelId", "gemma-4-e2b")
            putBoolean("downloaded", storedPath.isNotEmpty())
            putBoolean("enabled", false)
            putString("runtime", "litert-lm")
            putString("version", "gemma-4-e2b-android-litertlm")
            putInt("sizeMb", 0)
            putBoolean("nativeRuntimeAvailable", true)
            putBoolean("inferenceReady", isInferenceReady)
            putString("localPath", storedPath)
            putString("modelFormat", format)
            putBoolean("deviceRuntimeIntegrated", true)
            putString("note", if (isInferenceReady) "LiteRT-LM engine loaded." else "Engine not loaded yet.")
        }
    }

    /**
     * Emits through the device event emitter, so JavaScript receives it only if it has subscribed
     * to that event name.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun isModelReady(promise: Promise) {
        val path = getStoredModelPath()
        // All three must hold: with an engine loaded from A and B registered afterwards, this
        // resolves false until warmup loads B.
        promise.resolve(isInferenceReady && path.isNotEmpty() && loadedModelPath == path)
    }

    @ReactMethod
    fun getModelStatus(promise: Promise) {
        promise.resolve(buildStatusMap())
    }

    /**
     * The path is stored without checking that the file exists, and the loaded engine is left as
     * it is. The format is saved under its own key next to the path.
     */
    @ReactMethod
    fun registerModelPath(payload: ReadableMap, promise: Promise) {
        val modelPath = payload.getString("localPath") ?: ""
        if (modelPath.isEmpty()) {
            // An empty or missing localPath leaves the stored preferences unchanged.
            promise.resolve(buildStatusMap().apply {
                putString("errorCode", "no_model_path")
                putString("note", "No model path provided to registerModelPath.")
            })
            return
        }
        val format = detectModelFormat(modelPath)
        saveModelPath(modelPath)
        prefs.edit().putString(KEY_MODEL_FORMAT, format).apply()
        promise.resolve(buildStatusMap().apply {
            putBoolean("downloaded", true)
            putString("modelFormat", format)
            putString("note", "Model path registered from JS layer.")
        })
    }

    /**
     * Resolves the current status and reads nothing from the payload.
     */
    @ReactMethod
    fun downloadModel(payload: ReadableMap, promise: Promise) {
        promise.resolve(buildStatusMap())
    }

    @ReactMethod
    fun deleteModel(promise: Promise) {
        // The engine is closed before its file is deleted. Failures to delete are swallowed, so
        // the call resolves null either way.
        engine?.close()
        engine = null
        isInferenceReady = false
        loadedModelPath = ""
        val path = getStoredModelPath()
        if (path.isNotEmpty()) {
            try { java.io.File(path).delete() } catch (_: Exception) {}
        }
        // Clears every key in this preferences file, including the format, so getStoredModelPath
        // returns "" afterwards.
        prefs.edit().clear().apply()
        promise.resolve(null)
    }

    @ReactMethod
    fun warmup(promise: Promise) {
        val modelPath = getStoredModelPath()

        // Checks run in order: no stored path, file missing, then the same path already loaded.
        // Only the last one skips the reload.
        if (modelPath.isEmpty()) {
            promise.resolve(buildStatusMap().apply {
                putBoolean("inferenceReady", false)
                putString("errorCode", "no_model_path")
                putString("note", "No model path configured for warmup.")
            })
            return
        }

        val modelFile = java.io.File(modelPath)
        if (!modelFile.exists()) {
            promise.resolve(buildStatusMap().apply {
                putBoolean("inferenceReady", false)
                putString("errorCode", "model_file_missing")
                putString("note", "Model file does not exist: $modelPath")
            })
            return
        }

        // A warmup for a different path falls through and builds a new engine, which then replaces
        // the old one.
        if (isInferenceReady && loadedModelPath == modelPath) {
            promise.resolve(buildStatusMap().apply {
                putBoolean("inferenceReady", true)
                putString("note", "Engine already warmed up.")
            })
            return
        }

        try {
            val config = EngineConfig(
                modelPath = modelPath,
                backend = Backend.CPU()
            )
            val eng = Engine(config)
            eng.initialize()
            // Fields are set only after initialize succeeds, so a failure leaves the module not
            // ready. The engine it replaces is closed.
            engine?.close()
            engine = eng
            loadedModelPath = modelPath
            isInferenceReady = true

            promise.resolve(buildStatusMap().apply {
                putBoolean("inferenceReady", true)
                putString("errorCode", "")
                putString("note", "LiteRT-LM engine warmed up successfully.")
            })
        } catch (e: Exception) {
            // A failed load also closes and drops any engine that was already loaded.
            // loadedModelPath keeps its old value, but the false flag makes isModelReady resolve
            // false.
            isInferenceReady = false
            engine?.close()
            engine = null
            promise.resolve(buildStatusMap().apply {
                putBoolean("inferenceReady", false)
                putString("errorCode", "engine_load_failed")
                putString("note", "Engine load failed: ${e.message}")
            })
        }
    }

    @ReactMethod
    fun generate(payload: ReadableMap, promise: Promise) {
        // Only a stored path and a loaded engine are required here; loadedModelPath is not
        // compared with the stored path.
        val modelPath = getStoredModelPath()
        if (modelPath.isEmpty()) {
            promise.resolve(WritableNativeMap().apply {
                putString("text", "")
                putInt("latencyMs", 0)
                putString("stopReason", "no_model_path")
            })
            return
        }

        if (!isInferenceReady || engine == null) {
            promise.resolve(WritableNativeMap().apply {
                putString("text", "")
                putInt("latencyMs", 0)
                putString("stopReason", "engine_not_ready")
                putString("errorCode", "engine_not_ready")
                putString("note", "Engine is not loaded. Call warmup first.")
            })
            return
        }

        val systemPrompt = payload.getString("systemPrompt") ?: ""
        val messages = payload.getArray("messages")
        // Read but not applied to the generation.
        if (payload.hasKey("maxTokens")) {
            payload.getInt("maxTokens")
        }
        if (payload.hasKey("temperature")) {
            payload.getDouble("temperature")
        }

        // Yields the same string formatPrompt builds from this payload and system prompt: each
        // turn ends with a newline, and the prompt closes with an open model turn.
        val prompt = StringBuilder()
        if (systemPrompt.isNotEmpty()) {
            prompt.append("<|turn|>system\n$systemPrompt<|turn|>\n")
        }
        if (messages != null) {
            for (i in 0 until messages.size()) {
                val msg = messages.getMap(i) ?: continue
                val role = msg.getString("role") ?: "user"
                val content = msg.getString("content") ?: ""
                when (role) {
                    "user" -> prompt.append("<|turn|>user\n$content<|turn|>\n")
                    "assistant" -> prompt.append("<|turn|>model\n$content<|turn|>\n")
                    "system" -> if (content.isNotEmpty()) prompt.append("<|turn|>system\n$content<|turn|>\n")
                    else -> prompt.append("<|turn|>user\n$content<|turn|>\n")
                }
            }
        }
        prompt.append("<|turn|>model\n")

        // Captured before the thread starts, so a later deleteModel clearing the field does not
        // take this call's engine away. It closes it, though, as a warmup of another path does.
        val eng = engine!!

        // The bridge method returns at once, and the promise is resolved later from this worker
        // thread. Each call starts its own thread.
        Thread {
            try {
                // The latency includes conversation creation, not only the model's reply.
                val startTime = System.currentTimeMillis()
                val conversation = eng.createConversation()
                // The message input and send call are resolved by reflection.
                val cls = Class.forName("com.google.ai.edge.litertlm.InputText")
                val constructor = cls.getConstructor(String::class.java)
                val inputText = constructor.newInstance(prompt.toString())
                Class.forName("com.google.ai.edge.litertlm.ContentsKt")
                val contents = java.util.Collections.singletonList(inputText)
                // The conversation is closed once the reply is back, or the send failed.
                val responseText = conversation.use { it.javaClass.getMethod("sendMessage", List::class.java).invoke(it, contents) as String }
                val latency = (System.currentTimeMillis() - startTime).toInt()

                val result = WritableNativeMap().apply {
                    // Leading and trailing whitespace in the reply is removed before it is
                    // returned.
                    putString("text", responseText.trim())
                    putInt("latencyMs", latency)
                    putString("stopReason", "completed")
                }
                promise.resolve(result)
            } catch (e: Exception) {
                // Failures while creating the conversation, loading the classes reflectively or
                // sending end here, and the exception message becomes the note.
                promise.resolve(WritableNativeMap().apply {
                    putString("text", "")
                    putInt("latencyMs", 0)
                    putString("stopReason", "generation_failed")
                    putString("errorCode", "generation_failed")
                    putString("note", e.message)
                })
            }
        }.start()
    }

    /**
     * Every outcome, early refusals included, emits onLocalAvatarDone and resolves the promise
     * with the same fields. The event gets a copy because a native map is consumed once it is
     * passed across the bridge. Unlike generate, maxTokens and temperature are not read.
     */
    @ReactMethod
    fun generateStream(payload: ReadableMap, promise: Promise) {
        val modelPath = getStoredModelPath()
        if (modelPath.isEmpty()) {
            val result = WritableNativeMap().apply {
                putString("stopReason", "no_model_path")
            }
            sendEvent("onLocalAvatarDone", result.copy())
            promise.resolve(result)
            return
        }

        if (!isInferenceReady || engine == null) {
            val result = WritableNativeMap().apply {
                putString("stopReason", "engine_not_ready")
            }
            sendEvent("onLocalAvatarDone", result.copy())
            promise.resolve(result)
            return
        }

        val systemPrompt = payload.getString("systemPrompt") ?: ""
        val messages = payload.getArray("messages")

        val prompt = StringBuilder()
        if (systemPrompt.isNotEmpty()) {
            prompt.append("<|turn|>system\n$systemPrompt<|turn|>\n")
        }
        if (messages != null) {
            for (i in 0 until messages.size()) {
                val msg = messages.getMap(i) ?: continue
                val role = msg.getString("role") ?: "user"
                val content = msg.getString("content") ?: ""
                when (role) {
                    "user" -> prompt.append("<|turn|>user\n$content<|turn|>\n")
                    "assistant" -> prompt.append("<|turn|>model\n$content<|turn|>\n")
                    "system" -> if (content.isNotEmpty()) prompt.append("<|turn|>system\n$content<|turn|>\n")
                    else -> prompt.append("<|turn|>user\n$content<|turn|>\n")
                }
            }
        }
        prompt.append("<|turn|>model\n")

        // Captured on the calling thread for the same reason as in generate.
        val eng = engine!!

        Thread {
            try {
                val startTime = System.currentTimeMillis()
                val conversation = eng.createConversation()
                val cls = Class.forName("com.google.ai.edge.litertlm.InputText")
                val constructor = cls.getConstructor(String::class.java)
                val inputText = constructor.newInstance(prompt.toString())
                val contents = java.util.Collections.singletonList(inputText)

                // Each callback invocation forwards its string argument to JS as a token event.
                val proxy = java.lang.reflect.Proxy.newProxyInstance(
                    javaClass.classLoader,
                    arrayOf(Function1::class.java)
                ) { _, _, args ->
                    val token = args?.get(0) as? String ?: ""
                    sendEvent("onLocalAvatarToken", WritableNativeMap().apply { putString("token", token) })
                    null
                }

                // The conversation is closed as soon as the invoke call returns, and the done
                // event and promise follow right after. The value returned by invoke is ignored.
                conversation.use {
                    it.javaClass.getMethod(
                        "sendMessageAsync",
                        List::class.java,
                        Function1::class.java
                    ).invoke(it, contents, proxy)
                }

                // Measured from conversation creation until sendMessageAsync returns, then
                // narrowed to Int.
                val latency = (System.currentTimeMillis() - startTime).toInt()
                val result = WritableNativeMap().apply {
                    putString("stopReason", "completed")
                    putInt("latencyMs", latency)
                }
                sendEvent("onLocalAvatarDone", result.copy())
                promise.resolve(result)
            } catch (e: Exception) {
                val result = WritableNativeMap().apply {
                    putString("stopReason", "generation_failed")
                    putString("note", e.message)
                }
                sendEvent("onLocalAvatarDone", result.copy())
                promise.resolve(result)
            }
        }.start()
    }
}
