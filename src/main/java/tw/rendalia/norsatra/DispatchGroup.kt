package tw.rendalia.norsatra

/**
 * Class to extend an object with some of the GCD methods.
 *
 * To use, create an instance of a Class:
 * ```
 * var dispatch = DispatchGroup()
 * dispatch.enter()
 * dispatch.enter()
 * Thread(Runnable {
 *      dispatch.leave()
 * }).start()
 * Thread(Runnable {
 *      dispatch.leave()
 * }).start()
 * dispatch.notify(Runnable {
 *      // code to be run.
 * })
 * ```
 */
class DispatchGroup {
    private var runnable: Runnable? = null
    private var count: Int = 0

    /**
     * Basically, incrementing `count`
     */
    @Synchronized fun enter() {
        ++count
    }

    /**
     * Decrements `count` and runs the registered runnable once it reaches zero.
     */
    @Synchronized fun leave() {
        --count
        notifyGroup()
    }

    /**
     * Runs r at once if no enter() is outstanding; otherwise the leave() that brings count to zero
     * runs it on that leaving thread.
     */
    @Synchronized fun notify(r: Runnable) {
        runnable = r
        notifyGroup()
    }

    private fun notifyGroup() {
        if (count <= 0 && runnable != null) {
            runnable!!.run()
        }
    }
}
