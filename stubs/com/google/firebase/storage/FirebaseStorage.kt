// Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served): a small
// working file store for the app's process that keeps each object as a file under
// files/standin/storage/<path>, with put, get, bytes, metadata, list and delete. Like the
// service's rules it wants a signed-in user and keeps users/{uid}/... to that user. Only the
// members that the app calls.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import com.google.firebase.auth.FirebaseAuth
import java.io.File

class StorageException internal constructor(val errorCode: Int, val httpResultCode: Int, message: String) :
    FirebaseException(message) {
    companion object {
        const val ERROR_OBJECT_NOT_FOUND = -13010
        const val ERROR_NOT_AUTHORIZED = -13021
        const val ERROR_INVALID_ARGUMENT = -13040
    }
}

class StorageMetadata internal constructor(val sizeBytes: Long, val updatedTimeMillis: Long)

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

class FirebaseStorage private constructor() {

    /** The bucket's root. */
    val reference: StorageReference get() = StorageReference(emptyList())

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage {
            StandIn.dir("storage")
            return instance
        }
    }
}

class StorageReference internal constructor(private val segs: List<String>) {

    fun child(pathString: String) = StorageReference(segs + pathString.split('/').filter { it.isNotEmpty() })

    private fun file(): File {
        if (segs.any { it == "." || it == ".." }) fail(StorageException.ERROR_INVALID_ARGUMENT, 400, "Invalid path")
        return segs.fold(StandIn.dir("storage")) { f, s -> File(f, s) }
    }

    private fun fail(code: Int, http: Int, msg: String): Nothing = throw StorageException(code, http, msg)

    /** A signed-in user, and users/{uid}/... only for that uid. */
    private fun guard() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: fail(StorageException.ERROR_NOT_AUTHORIZED, 403, "User is not signed in.")
        if (segs.firstOrNull() == "users" && segs.size > 1 && segs[1] != uid)
            fail(StorageException.ERROR_NOT_AUTHORIZED, 403, "User does not have permission to access this object.")
    }

    /** The object's file, which must exist. */
    private fun existing(): File {
        guard()
        return file().takeIf { it.isFile } ?: fail(StorageException.ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location.")
    }

    val metadata: Task<StorageMetadata>
        get() = StandIn.task { existing().let { StorageMetadata(it.length(), it.lastModified()) } }

    /** Stores the bytes behind [uri] (a file or a content uri of this app) as this object. */
    fun putFile(uri: Uri): Task<StorageMetadata> = StandIn.task {
        // The library's putFile gives an UploadTask whose result is a TaskSnapshot carrying the
        // metadata. Here the task's result is the StorageMetadata itself, and the copy reports no
        // progress and cannot be paused.
        guard()
        val f = file()
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".part")
        val input = if (uri.scheme == "file") File(uri.path!!).inputStream()
        else StandIn.context.contentResolver.openInputStream(uri)
            ?: fail(StorageException.ERROR_INVALID_ARGUMENT, 400, "Cannot read $uri")
        input.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        if (!tmp.renameTo(f)) fail(StorageException.ERROR_INVALID_ARGUMENT, 500, "Could not store the object")
        StorageMetadata(f.length(), f.lastModified())
    }

    fun getFile(destination: File): Task<StorageMetadata> = StandIn.task {
        val f = existing()
        f.copyTo(destination, overwrite = true)
        StorageMetadata(f.length(), f.lastModified())
    }

    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> = StandIn.task {
        val f = existing()
        if (f.length() > maxDownloadSizeBytes)
            fail(StorageException.ERROR_INVALID_ARGUMENT, 400, "The object is larger than $maxDownloadSizeBytes bytes.")
        f.readBytes()
    }

    /** The objects and the folders directly under this path, by name. */
    fun listAll(): Task<ListResult> = StandIn.task {
        guard()
        val kids = (file().listFiles() ?: emptyArray()).filterNot { it.name.endsWith(".part") }.sortedBy { it.name }
        ListResult(kids.filter { it.isFile }.map { child(it.name) }, kids.filter { it.isDirectory }.map { child(it.name) })
    }

    fun delete(): Task<Void?> = StandIn.task {
        existing().delete()
        null
    }
}
