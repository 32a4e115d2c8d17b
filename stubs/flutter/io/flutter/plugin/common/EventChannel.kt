// Stand-in for Flutter's EventChannel: registers the platform side's stream handler on the engine's executor.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

class EventChannel(private val messenger: FlutterEngine.DartExecutor, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }
}
