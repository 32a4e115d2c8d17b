// Stand-in for Flutter's MethodChannel: registers the platform side's handler on the engine's executor.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class MethodChannel(private val messenger: FlutterEngine.DartExecutor, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun interface Result {
        fun success(result: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.methodHandlers[name] = handler
    }
}
