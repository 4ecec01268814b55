/*
 * Stand-in for Cloud Firestore (a database server that can't be had here): a small working document
 * store kept in memory for the life of the process, with just the members the app calls. Writes are
 * applied at once and atomically (transactions and batches all or nothing); results come back
 * through the real Task API (play-services-tasks), and snapshot listeners are called on the main
 * thread with the current state, then again after every write that changes what they see.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()
    private val watches = mutableListOf<Watch<*>>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    /**
     * Runs the function once, synchronously on the calling thread and under the store's lock. Real
     * Firestore runs it on a background thread and may retry it when data changes.
     */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = synchronized(this) {
        try {
            val transaction = Transaction(this)
            val result = function.apply(transaction)
            commit(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun read(ref: DocumentReference): DocumentSnapshot = synchronized(this) {
        DocumentSnapshot(ref, collections[ref.collection]?.get(ref.id))
    }

    internal fun query(query: Query): QuerySnapshot = synchronized(this) {
        var docs = collections[query.path].orEmpty().entries
            .filter { (_, data) -> query.filters.all { (field, value) -> field in data && data[field] == value } }
            .sortedBy { it.key }
        // Documents whose field is null are dropped here, while real Firestore keeps explicit
        // nulls in an ordered query and sorts them first.
        query.order?.let { (field, direction) ->
            docs = docs.filter { it.value[field] != null }.sortedWith { a, b -> order(a.value[field], b.value[field]) }
            if (direction == Query.Direction.DESCENDING) docs = docs.reversed()
        }
        QuerySnapshot(docs.take(query.max.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .map { QueryDocumentSnapshot(DocumentReference(this, query.path, it.key), it.value) })
    }

    internal fun write(vararg writes: Write): Task<Void> = synchronized(this) {
        try {
            commit(writes.toList())
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    /** Applies every write or, when one of them can't be applied, none. */
    private fun commit(writes: List<Write>) {
        val staged = linkedMapOf<DocumentReference, Map<String, Any?>>()
        for (w in writes) {
            val current = staged[w.ref] ?: collections[w.ref.collection]?.get(w.ref.id)
            val data = w.data.mapValues { (_, v) -> normalize(v) }
            staged[w.ref] = when (w.mode) {
                Write.Mode.SET -> data
                // The merge is shallow: a nested map in data replaces the stored one whole,
                // whereas SetOptions.merge() in Firestore merges nested maps field by field.
                Write.Mode.MERGE -> current.orEmpty() + data
                Write.Mode.UPDATE -> (current ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: ${w.ref.path}")) + data
            }
        }
        staged.forEach { (ref, data) -> collections.getOrPut(ref.collection) { mutableMapOf() }[ref.id] = data }
        watches.forEach { it.refresh() }
    }

    internal fun <S> watch(read: () -> S, content: (S) -> Any?, listener: EventListener<S>): ListenerRegistration = synchronized(this) {
        val watch = Watch(read, content, listener).also { it.refresh() }
        watches += watch
        ListenerRegistration { synchronized(this) { watches -= watch }; watch.removed = true }
    }

    private class Watch<S>(val read: () -> S, val content: (S) -> Any?, val listener: EventListener<S>) {
        private var last: Any? = this
        @Volatile var removed = false

        fun refresh() {
            val snapshot = read()
            val now = content(snapshot)
            if (now == last) return
            last = now
            Handler(Looper.getMainLooper()).post { if (!removed) listener.onEvent(snapshot, null) }
        }
    }

    internal class Write(val ref: DocumentReference, val data: Map<String, Any?>, val mode: Mode) {
        enum class Mode { SET, MERGE, UPDATE }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Firestore keeps whole numbers as 64-bit integers and fractions as doubles. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            else -> value
        }

        @Suppress("UNCHECKED_CAST")
        private fun order(a: Any?, b: Any?): Int =
            if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
            else compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Ends a snapshot listener: after remove() it is called no more. */
fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val order: Pair<String, Direction>? = null,
    internal val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) = Query(db, path, filters + (field to value), order, max)

    fun orderBy(field: String, direction: Direction) = Query(db, path, filters, field to direction, max)

    fun limit(limit: Long) = Query(db, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.query(this))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.watch({ db.query(this) }, { snap -> snap.documents.map { it.id to it.data } }, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    fun document(id: String) = DocumentReference(db, path, id)

    /** A new document with an id of its own. */
    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        db.write(FirebaseFirestore.Write(ref, data, FirebaseFirestore.Write.Mode.SET))
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val collection: String,
    val id: String,
) {
    internal val path get() = "$collection/$id"

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(this))

    fun set(data: Map<String, Any?>): Task<Void> = db.write(FirebaseFirestore.Write(this, data, FirebaseFirestore.Write.Mode.SET))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.write(FirebaseFirestore.Write(this, data, FirebaseFirestore.Write.Mode.MERGE))

    /**
     * The field name is used as a literal key, so "a.b" is not read as a nested path the way
     * Firestore's update reads it.
     */
    fun update(field: String, value: Any?): Task<Void> =
        db.write(FirebaseFirestore.Write(this, mapOf(field to value), FirebaseFirestore.Write.Mode.UPDATE))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.watch({ db.read(this) }, { it.data }, listener)

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as String?

    fun getLong(field: String) = (data?.get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (data?.get(field) as Number?)?.toDouble()

    fun getBoolean(field: String) = data?.get(field) as Boolean?
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, data: Map<String, Any?>) :
    DocumentSnapshot(reference, data)

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    override fun iterator() = docs.iterator()
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = mutableListOf<FirebaseFirestore.Write>()

    /**
     * Reads see committed data only, even after writes in the same transaction, and nothing stops
     * a read after a write, which Firestore rejects.
     */
    fun get(ref: DocumentReference): DocumentSnapshot = db.read(ref)

    fun update(ref: DocumentReference, data: Map<String, Any?>): Transaction {
        writes += FirebaseFirestore.Write(ref, data, FirebaseFirestore.Write.Mode.UPDATE)
        return this
    }

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch {
        writes += FirebaseFirestore.Write(ref, data, FirebaseFirestore.Write.Mode.SET)
        return this
    }

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch {
        writes += FirebaseFirestore.Write(ref, data, FirebaseFirestore.Write.Mode.MERGE)
        return this
    }

    fun update(ref: DocumentReference, field: String, value: Any?): WriteBatch {
        writes += FirebaseFirestore.Write(ref, mapOf(field to value), FirebaseFirestore.Write.Mode.UPDATE)
        return this
    }

    fun commit(): Task<Void> = db.write(*writes.toTypedArray())
}
