// Stand-in for Flutter's FlutterEngine: its dartExecutor keeps the handlers that the platform side sets
// on each channel, and lets the host play the Dart side: send a method call, listen to an event stream.
package io.flutter.embedding.engine

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
        val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

        /** A call from Dart on [channel]; an exception of the handler reaches the caller. */
        fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
            methodHandlers.getValue(channel).onMethodCall(call, result)

        /** Dart listens on [channel]: the stream handler gets [events] as its sink. */
        fun listen(channel: String, events: EventChannel.EventSink) =
            streamHandlers.getValue(channel).onListen(null, events)
    }
}
