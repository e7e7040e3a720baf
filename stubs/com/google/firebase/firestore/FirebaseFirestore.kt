// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served): a small
// working document database for the app's process that keeps every document as a file under
// files/standin/firestore/<collection>/<id>.doc (subcollections in <id>/), with set, merge,
// update, add, delete, batches, limits and collection-group reads. Like the service's rules it
// wants a signed-in user, keeps users/{uid}/... to that user and, holding no admin rules, refuses
// collection-group reads. Only the members that the app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Date

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { OK, INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED }
}

/** The write option that merges the given fields into what the document already holds. */
class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge() = MERGE
    }
}

/** A value that the database fills in when it stores the write. */
class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()
        @JvmStatic fun serverTimestamp() = SERVER_TIMESTAMP
    }
}

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(DocStore.segments(path))

    fun collectionGroup(collectionId: String) = Query(null, collectionId, null)

    fun batch() = WriteBatch()

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            StandIn.dir("firestore")
            return instance
        }
    }
}

open class Query internal constructor(
    internal val segs: List<String>?,
    private val groupId: String?,
    private val max: Int?,
) {
    fun limit(limit: Long): Query = Query(segs, groupId, limit.toInt())

    /** The documents ordered by id (by path for a collection group), at most [limit] of them. */
    fun get(): Task<QuerySnapshot> = StandIn.task {
        val paths = if (segs != null) {
            DocStore.guard(segs)
            DocStore.ids(segs).map { segs + it }
        } else {
            DocStore.deny("collection-group reads need admin rules, which this stand-in holds none of")
        }
        val docs = paths.take(max ?: Int.MAX_VALUE).map { DocumentSnapshot(DocumentReference(it), DocStore.read(it)) }
        QuerySnapshot(docs)
    }
}

class CollectionReference internal constructor(segs: List<String>) : Query(segs, null, null) {

    /**
     * The path's length is not checked here. The library throws IllegalArgumentException when the
     * joined path has an odd number of segments and so names no document, while here such a
     * reference is still made.
     */
    fun document(documentPath: String) = DocumentReference(segs!! + DocStore.segments(documentPath))

    /** Stores [data] under a new 20-character id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> = StandIn.task {
        val ref = document(com.google.firebase.auth.Accounts.newId(20))
        DocStore.guard(ref.segs)
        DocStore.write(ref.segs, DocStore.normalise(data))
        ref
    }
}

class DocumentReference internal constructor(internal val segs: List<String>) {

    val id: String get() = segs.last()
    val path: String get() = segs.joinToString("/")

    fun collection(collectionPath: String) = CollectionReference(segs + DocStore.segments(collectionPath))

    fun get(): Task<DocumentSnapshot> = StandIn.task {
        DocStore.guard(segs)
        DocumentSnapshot(this, DocStore.read(segs))
    }

    fun set(data: Map<String, Any?>): Task<Void?> = StandIn.task {
        DocStore.guard(segs)
        DocStore.write(segs, DocStore.normalise(data))
        null
    }

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void?> = StandIn.task {
        DocStore.guard(segs)
        DocStore.write(segs, DocStore.merged(DocStore.read(segs) ?: emptyMap(), DocStore.normalise(data)))
        null
    }

    /** Replaces the given top-level fields of an existing document. */
    fun update(data: Map<String, Any?>): Task<Void?> = StandIn.task {
        DocStore.guard(segs)
        val old = DocStore.read(segs) ?: throw FirebaseFirestoreException("No document to update: $path",
            FirebaseFirestoreException.Code.NOT_FOUND)
        // Each key replaces a top-level field as it stands. The library's update reads a dotted
        // key such as "a.b" as a path into nested maps, but here it becomes a field literally
        // named "a.b".
        DocStore.write(segs, LinkedHashMap(old).apply { putAll(DocStore.normalise(data)) })
        null
    }

    /** Deletes this document; its subcollections stay, as in the service. */
    fun delete(): Task<Void?> = StandIn.task {
        DocStore.guard(segs)
        DocStore.delete(segs)
        null
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any>?) {
    val id: String get() = reference.id
    fun exists() = data != null
    fun getString(field: String) = data?.get(field) as? String
    fun getTimestamp(field: String) = data?.get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size() = documents.size
}

/** Deletes gathered here are carried out together at [commit]. */
class WriteBatch internal constructor() {
    private val deletes = ArrayList<DocumentReference>()

    fun delete(documentRef: DocumentReference) = apply { deletes.add(documentRef) }

    fun commit(): Task<Void?> = StandIn.task {
        deletes.forEach { DocStore.guard(it.segs) }
        deletes.forEach { DocStore.delete(it.segs) }
        null
    }
}

/** The document files of the stand-in database. */
internal object DocStore {

    fun segments(path: String): List<String> {
        val s = path.split('/').filter { it.isNotEmpty() }
        if (s.isEmpty() || s.any { it == "." || it == ".." })
            throw IllegalArgumentException("Invalid path: $path")
        return s
    }

    fun deny(why: String): Nothing =
        throw FirebaseFirestoreException("PERMISSION_DENIED: $why", FirebaseFirestoreException.Code.PERMISSION_DENIED)

    /** A signed-in user, and users/{uid}/... only for that uid. */
    fun guard(segs: List<String>) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: deny("not signed in")
        if (segs[0] == "users" && segs.size > 1 && segs[1] != uid) deny("another user's data")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The folder of a collection path (odd length) or of a document's subcollections (even). */
    private fun dir(segs: List<String>) = segs.fold(StandIn.dir("firestore")) { f, s -> File(f, enc(s)) }

    private fun file(doc: List<String>) = File(dir(doc.dropLast(1)), enc(doc.last()) + ".doc")

    fun ids(collection: List<String>): List<String> =
        (dir(collection).list() ?: emptyArray()).filter { it.endsWith(".doc") }
            .map { URLDecoder.decode(it.removeSuffix(".doc"), "UTF-8") }.sorted()

    @Suppress("UNCHECKED_CAST")
    fun read(doc: List<String>): Map<String, Any>? {
        val f = file(doc)
        if (!f.exists()) return null
        return ObjectInputStream(f.inputStream().buffered()).use { it.readObject() as Map<String, Any> }
    }

    fun write(doc: List<String>, data: Map<String, Any?>) {
        val f = file(doc)
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        ObjectOutputStream(tmp.outputStream().buffered()).use { it.writeObject(LinkedHashMap(data)) }
        tmp.renameTo(f)
    }

    fun delete(doc: List<String>) { file(doc).delete() }

    /** The value as the database keeps it: whole numbers as Long, decimals as Double, times as Timestamp. */
    fun normalise(v: Any?): Any? = when (v) {
        // A serverTimestamp is filled in from this device's clock when the data is normalised, not
        // by a server at commit. GeoPoint, Blob and DocumentReference values, which the library
        // stores, fall to the unsupported-type error.
        null, is String, is Boolean, is Long, is Double, is Timestamp -> v
        is Int -> v.toLong(); is Short -> v.toLong(); is Byte -> v.toLong(); is Float -> v.toDouble()
        is Date -> Timestamp(v)
        is FieldValue -> Timestamp(Date())
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply { for ((k, x) in v) put(k.toString(), normalise(x)) }
        is Iterable<*> -> ArrayList<Any?>().apply { for (x in v) add(normalise(x)) }
        is Array<*> -> ArrayList<Any?>().apply { for (x in v) add(normalise(x)) }
        else -> throw IllegalArgumentException("Unsupported type for Firestore: ${v.javaClass.name}")
    }

    @Suppress("UNCHECKED_CAST")
    fun normalise(data: Map<String, Any?>) = normalise(data as Any) as Map<String, Any?>

    /** [new] merged into [old]: maps merge field by field, any other value replaces. */
    @Suppress("UNCHECKED_CAST")
    fun merged(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> = LinkedHashMap(old).apply {
        for ((k, v) in new) {
            val o = this[k]
            put(k, if (o is Map<*, *> && v is Map<*, *>) merged(o as Map<String, Any?>, v as Map<String, Any?>) else v)
        }
    }
}
