package jetbrains.gap.resource.monitoring

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

@Provider
// runs inside GapURIInfoProviderWriterInterceptor, so that the report still has the request URI
@Priority(Priorities.USER + 1)
open class GAPBigDuplicatedObjectsWriterInterceptor : WriterInterceptor {
    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            // In finally so the report and the thread-local cleanup happen even when writing the
            // body fails.
            GAPBigDuplicatedObjectsFilterFeature.reportAndClear()
        }
    }
}
