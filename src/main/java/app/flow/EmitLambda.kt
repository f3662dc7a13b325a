package app.flow

import kotlin.jvm.internal.Ref

class EmitLambda(
    private val counter: Ref.IntRef,
    private val sequence: FlowOwner,
    private val sideEffectSink: Any?,
    private val isEnabled: Boolean,
) {

    // Stores the current version, emits the value, then optionally records it with that version.
    suspend operator fun invoke(collector: Collector) {
        // The version is stored before emitting so the record below reuses it; a null value is
        // recorded with hash 0.
        counter.element = sequence.producer().produce()
        collector.emit(sideEffectSink)
        if (isEnabled) {
            sequence.sink.accept(EmitRecord(sideEffectSink, sideEffectSink?.hashCode() ?: 0, counter.element))
        }
    }
}
