/*
 * Tests the module through its JavaScript-facing methods under Robolectric. The top-level helpers
 * turn each promise into a plain return value, count this process's open descriptors on a file,
 * and build string-only maps. Each test instance gets its own event list, a context whose emitter
 * records into it, a module from the package, and a temp model file. The tests cover path
 * registration and persistence, warmup and readiness, plain and streamed generation, and deletion,
 * including whether the engine has closed its file.
 */
package vip.openyc.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Calls a @ReactMethod as the app's JavaScript does and waits for its promise. */
fun call(method: (Promise) -> Unit): Any? {
    // The latch lets the method resolve on any thread; the test thread waits on it and then reads
    // the result.
    val done = CountDownLatch(1)
    var result: Any? = null
    method(object : Promise {
        override fun resolve(value: Any?) { result = value; done.countDown() }
    })
    // check throws IllegalStateException if no resolve arrives within ten seconds, so a module
    // that never answers fails the test instead of hanging it.
    check(done.await(10, TimeUnit.SECONDS)) { "promise not resolved" }
    return result
}

/** This process's open descriptors on the file, read from Linux's /proc. */
fun openHandles(file: File) = File("/proc/self/fd").listFiles()!!.count {
    // runCatching skips descriptors that close between listing and reading. Linux appends "
    // (deleted)" to links for unlinked files, so stripping it still counts a handle left open on a
    // deleted model. The comparison uses canonicalPath because the links hold resolved paths.
    runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull()?.removeSuffix(" (deleted)") == file.canonicalPath
}

/**
 * Each pair becomes a string entry; a repeated key keeps the last value.
 */
fun payload(vararg entries: Pair<String, String>) =
    WritableNativeMap().apply { entries.forEach { (k, v) -> putString(k, v) } }

@RunWith(RobolectricTestRunner::class)
class OpenYCLocalLLMModuleTest {
    /**
     * A copy-on-write list lets the emitter add events from another thread while the test reads
     * them.
     */
    private val events = CopyOnWriteArrayList<Pair<String, ReadableMap>>()
    private val context = ReactApplicationContext(
        RuntimeEnvironment.getApplication(),
        object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            // The cast throws ClassCastException if any event carries a payload that is not a
            // ReadableMap.
            override fun emit(eventName: String, data: Any?) { events.add(eventName to data as ReadableMap) }
        })
    private val module = newModule()
    /**
     * The file holds a few bytes so the engine's initialize can read one, and its extension gives
     * format litertlm.
     */
    private val model = File.createTempFile("gemma", ".litertlm").apply { writeText("weights") }

    private fun newModule() =
        OpenYCLocalLLMPackage().createNativeModules(context).single() as OpenYCLocalLLMModule

    /**
     * Each cast throws if the module resolves a value of another type.
     */
    private fun register(path: String) = call { module.registerModelPath(payload("localPath" to path), it) } as ReadableMap
    private fun status() = call { module.getModelStatus(it) } as ReadableMap
    private fun ready() = call { module.isModelReady(it) } as Boolean
    private fun warmup() = call { module.warmup(it) } as ReadableMap
    private fun generate(p: ReadableMap) = call { module.generate(p, it) } as ReadableMap

    private fun chat() = WritableNativeMap().apply {
        putString("systemPrompt", "Be brief")
        putInt("maxTokens", 64)
        putDouble("temperature", 0.7)
        putArray("messages", WritableNativeArray().apply {
            // Mixes every role. The expected prompt shows assistant becoming model, tool becoming
            // user, and the system message with empty content dropped.
            listOf("user" to "Hi", "assistant" to "Hello", "system" to "", "tool" to "ping", "user" to "Bye").forEach { (role, content) ->
                pushMap(payload("role" to role, "content" to content))
            }
        })
    }

    /**
     * Each turn is the marker, the role, a newline, the content, the marker and a newline. The
     * system prompt comes first, and an open model turn ends the prompt for the answer.
     */
    private val chatPrompt = "<|turn|>system\nBe brief<|turn|>\n<|turn|>user\nHi<|turn|>\n<|turn|>model\nHello<|turn|>\n" +
        "<|turn|>user\nping<|turn|>\n<|turn|>user\nBye<|turn|>\n<|turn|>model\n"

    @Test
    fun registrationGivesOneModuleNamedOpenYCLocalLLM() {
        assertEquals("OpenYCLocalLLM", module.getName())
        assertTrue(OpenYCLocalLLMPackage().createViewManagers(context).isEmpty())
    }

    @Test
    fun registerModelPathStoresThePathAndAnEmptyOneChangesNothing() {
        val registered = register(model.path)
        assertTrue(registered.getBoolean("downloaded"))
        assertEquals("litertlm", registered.getString("modelFormat"))
        assertEquals("Model path registered from JS layer.", registered.getString("note"))
        assertEquals(model.path, status().getString("localPath"))

        val empty = register("")
        assertEquals("no_model_path", empty.getString("errorCode"))
        assertEquals(model.path, status().getString("localPath"))
    }

    @Test
    fun getModelStatusReportsTheStoredPathAndItsFormatByExtension() {
        val fresh = status()
        assertEquals("gemma-4-e2b", fresh.getString("modelId"))
        assertFalse(fresh.getBoolean("downloaded"))
        assertEquals("", fresh.getString("localPath"))
        assertFalse(fresh.getBoolean("inferenceReady"))
        assertEquals("Engine not loaded yet.", fresh.getString("note"))
        // Mixed case still maps to litertlm, so the extension check ignores case; no extension or
        // an unlisted one gives unknown.
        mapOf("/m/a.LiteRTLM" to "litertlm", "/m/a.task" to "task", "/m/a.tflite" to "tflite",
            "/m/model" to "unknown", "/m/a.bin" to "unknown").forEach { (path, format) ->
            register(path)
            // Passing the path as the message names the case that failed.
            assertEquals(path, format, status().getString("modelFormat"))
        }
    }

    @Test
    fun isModelReadyOnlyForTheWarmedUpPathThatIsStoredNow() {
        register(model.path)
        assertFalse(ready())
        warmup()
        assertTrue(ready())
        // Registering a new path drops readiness until that path is warmed up.
        register(File.createTempFile("other", ".task").path)
        assertFalse(ready())
        warmup()
        assertTrue(ready())
        // Zero descriptors on the first model show that the old engine was closed when the next
        // one loaded.
        assertEquals(0, openHandles(model))
    }

    @Test
    fun downloadModelResolvesTheCurrentStatus() {
        register(model.path)
        // An empty options map is enough; the result is expected to match the current status.
        val result = call { module.downloadModel(WritableNativeMap(), it) } as ReadableMap
        assertEquals(model.path, result.getString("localPath"))
        assertTrue(result.getBoolean("downloaded"))
    }

    @Test
    fun deleteModelRemovesTheFileThePathAndTheEngine() {
        register(model.path)
        warmup()
        assertNull(call { module.deleteModel(it) })
        assertFalse(model.exists())
        assertEquals(0, openHandles(model))
        assertEquals("", status().getString("localPath"))
        assertFalse(ready())
        // Rewriting and re-registering without warmup gives engine_not_ready, which shows that
        // deletion also dropped the loaded engine.
        model.writeText("weights")
        register(model.path)
        assertEquals("engine_not_ready", generate(chat()).getString("stopReason"))
    }

    @Test
    fun theStoredPathOutlivesTheModuleButReadinessDoesNot() {
        register(model.path)
        warmup()
        // A second module still sees the path, so the path is kept outside the module instance
        // while the loaded engine is not.
        val next = newModule()
        assertEquals(model.path, (call { next.getModelStatus(it) } as ReadableMap).getString("localPath"))
        assertFalse(call { next.isModelReady(it) } as Boolean)
    }

    @Test
    fun warmupLoadsTheEngineOnce() {
        register(model.path)
        val first = warmup()
        assertTrue(first.getBoolean("inferenceReady"))
        assertEquals("", first.getString("errorCode"))
        // A second warmup reports it is already warmed rather than loading again.
        assertEquals("Engine already warmed up.", warmup().getString("note"))
    }

    @Test
    fun warmupErrors() {
        // The errors come in order: no path, then a path with no file, then a directory, whose
        // read throws in initialize.
        assertEquals("no_model_path", warmup().getString("errorCode"))
        register(model.path + ".gone")
        assertEquals("model_file_missing", warmup().getString("errorCode"))
        register(model.path)
        warmup()
        register(model.parent)
        val failed = warmup()
        // The failed load must leave the module not ready and the earlier engine's handle on the
        // model closed.
        assertEquals("engine_load_failed", failed.getString("errorCode"))
        assertFalse(failed.getBoolean("inferenceReady"))
        assertFalse(ready())
        assertEquals(0, openHandles(model))
    }

    @Test
    fun generateAnswersTheTurnPromptBuiltFromThePayload() {
        register(model.path)
        warmup()
        val result = generate(chat())
        assertEquals("completed", result.getString("stopReason"))
        // Conversation.sendMessage returns its inputs' text, so the answer is the prompt itself,
        // expected trimmed of its final newline.
        assertEquals(chatPrompt.trim(), result.getString("text"))
        // Only the key's presence is checked, since timing varies.
        assertTrue(result.hasKey("latencyMs"))
    }

    @Test
    fun generateBeforeWarmupOrWithoutPath() {
        assertEquals("no_model_path", generate(chat()).getString("stopReason"))
        register(model.path)
        val notReady = generate(chat())
        assertEquals("engine_not_ready", notReady.getString("stopReason"))
        // An engine that is not ready still resolves, with empty text and the reason in
        // stopReason.
        assertEquals("", notReady.getString("text"))
    }

    @Test
    fun generateStreamSendsTokensThenOneDoneEvent() {
        register(model.path)
        warmup()
        val result = call { module.generateStream(chat(), it) } as ReadableMap
        // Every event but the last is expected to be a token.
        val tokens = events.dropLast(1)
        // More than one token shows the answer arrived in pieces, as sendMessageAsync splits it
        // word by word.
        assertTrue(tokens.size > 1)
        assertTrue(tokens.all { it.first == "onLocalAvatarToken" })
        // Joined, the tokens rebuild the untrimmed prompt, unlike the trimmed text from generate.
        assertEquals(chatPrompt, tokens.joinToString("") { it.second.getString("token")!! })
        assertEquals("onLocalAvatarDone", events.last().first)
        // The promise and the done event must receive separate map objects.
        assertNotSame(result, events.last().second)
        assertEquals("completed", events.last().second.getString("stopReason"))
        assertEquals("completed", result.getString("stopReason"))
    }

    @Test
    fun generateStreamBeforeWarmupSendsDoneWithEngineNotReady() {
        register(model.path)
        val result = call { module.generateStream(chat(), it) } as ReadableMap
        // Without warmup, the only event sent is the done event.
        assertEquals(listOf("onLocalAvatarDone"), events.map { it.first })
        assertNotSame(result, events.single().second)
        assertEquals("engine_not_ready", result.getString("stopReason"))
    }
}
