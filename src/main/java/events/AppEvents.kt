package events

// App-wide events by name: parts of the app listen for a name, others emit it.
class AppEvents private constructor() {

    private val listeners = HashMap<String, MutableList<() -> Unit>>()

    fun on(name: String, listener: () -> Unit) {
        listeners.getOrPut(name) { mutableListOf() }.add(listener)
    }

    fun emit(name: String) {
        listeners[name]?.forEach { it() }
    }

    companion object {
        val instance = AppEvents()
    }
}
