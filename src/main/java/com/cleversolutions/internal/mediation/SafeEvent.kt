package com.cleversolutions.internal.mediation

/** Listeners in a linked list: a walk reads each next node first, so a listener may remove itself. */
class SafeEvent<T> {
    class Node<T>(val value: T, var next: Node<T>?)

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        root = Node(listener, root)
    }

    @Synchronized
    fun remove(listener: T) {
        if (root?.value == listener) {
            root = root?.next
            return
        }
        var node = root
        while (node != null) {
            if (node.next?.value == listener) node.next = node.next?.next
            node = node.next
        }
    }
}
