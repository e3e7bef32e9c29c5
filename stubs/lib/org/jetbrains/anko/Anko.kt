// Stand-in for Anko's logging and doAsync/uiThread helpers (org.jetbrains.anko), which no registry
// serves: only the members this app calls, written from its calls, over android.util.Log, a
// background thread pool and the main looper.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Logs under the implementing class's simple name, cut to the 23 characters a log tag may have. */
interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}

fun AnkoLogger.info(message: () -> Any?) {
    Log.i(loggerTag, message().toString())
}

fun AnkoLogger.warn(message: Any?) {
    Log.w(loggerTag, message.toString())
}

fun AnkoLogger.warn(message: () -> Any?) {
    Log.w(loggerTag, message().toString())
}

fun AnkoLogger.error(message: Any?) {
    Log.e(loggerTag, message.toString())
}

/** What a doAsync block runs in: a weak hold on the object that started it. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
private val mainHandler = Handler(Looper.getMainLooper())

/** Runs task off the main thread; a throwable it raises is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
    }
}

/** Runs f on the main thread with the object that started doAsync; false once that is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else mainHandler.post { f(receiver) }
    return true
}
