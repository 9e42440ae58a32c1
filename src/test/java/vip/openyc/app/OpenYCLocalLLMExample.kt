/*
 * Runs the module from the JVM in the same order as the app's JavaScript. A context is built whose
 * event emitter prints each event, and the module is taken from the package. It then registers the
 * model path, warms up, checks readiness, generates once plainly and once streamed, and finally
 * prints the status. Registration must come before warmup, and warmup before either generate, or
 * those calls report error codes instead of an answer.
 */
package vip.openyc.app

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the host's part: the app's JavaScript registers a model and chats with it.
 * mvn -q test -Dtest=OpenYCLocalLLMExample -Dmodel=PATH -Dprompt=TEXT
 */
@RunWith(RobolectricTestRunner::class)
class OpenYCLocalLLMExample {
    @Test
    fun run() {
        // Streamed pieces and the final done event from generateStream arrive here and are printed
        // as they are emitted.
        val jsSide = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) = println("event $eventName $data")
        }
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication(), jsSide)
        // single() throws unless the package returns exactly one module.
        val module = OpenYCLocalLLMPackage().createNativeModules(context).single() as OpenYCLocalLLMModule
        val chat = WritableNativeMap().apply {
            putString("systemPrompt", "You are a helpful assistant.")
            putArray("messages", WritableNativeArray().apply {
                pushMap(payload("role" to "user", "content" to System.getProperty("prompt", "Hello")))
            })
        }
        // Each call blocks for up to ten seconds until the module resolves its promise.
        println("registerModelPath ${call { module.registerModelPath(payload("localPath" to System.getProperty("model", "")), it) }}")
        println("warmup ${call { module.warmup(it) }}")
        println("isModelReady ${call { module.isModelReady(it) }}")
        println("generate ${call { module.generate(chat, it) }}")
        println("generateStream ${call { module.generateStream(chat, it) }}")
        println("getModelStatus ${call { module.getModelStatus(it) }}")
    }
}
