// Stand-in for React Native's DeviceEventManagerModule (host program): only the emitter that the
// module sends its events through. The host's JS side implements it.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
