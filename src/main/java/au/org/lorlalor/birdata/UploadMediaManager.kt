/*
 * Keeps a persistent queue of locally stored media to upload, and maps each local media UUID to
 * the UUID the server returns. All reads and writes of the three collections run on the
 * single-threaded executor, so they need no locks. The network calls run one at a time on
 * uploadExecutor and hand their results back to executor. uploadPending takes a snapshot of the
 * pending set and uploads it in order, while remoteUUID lets callers swap a local id for its
 * server id once the upload is done.
 */
package au.org.lorlalor.birdata

import au.org.lorlalor.birdata.model.field.MediaField
import au.org.lorlalor.birdata.util.FileStore
import au.org.lorlalor.birdata.util.L

import com.renlevan.promise.Promise

import java.util.UUID
import java.util.concurrent.Executors

object UploadMediaManager {
  /**
   * Local ids still to upload, saved to the store by saveState so they survive a restart.
   */
  val pendingUploads = mutableSetOf<UUID>()
  /**
   * Local id to server id for finished uploads. It is also saved, so remoteUUID works after a
   * restart.
   */
  val completedUploads = mutableMapOf<UUID, UUID>()
  /**
   * Guard against uploading the same id twice at once. It lives only in memory.
   */
  val uploadsInProgress = mutableSetOf<UUID>()
  val executor = Executors.newSingleThreadExecutor()
  val uploadExecutor = Executors.newSingleThreadExecutor()
  // Read on each use: the host may start a new Application while this object lives on.
  val ctx: BirdataApplication get() = BirdataApplication.instance
  val store: FileStore get() = FileStore.withName(ctx, "media_uploads")

  /**
   * Uploads the list in order, starting at index, and combines the results with AND. A failure
   * does not stop later items: for [a, b, c] where b fails, c is still tried and the result is
   * true && (false && true) = false.
   */
  private fun upload(uuids: MutableList<UUID>, index: Int = 0) : Promise<Boolean> {
    return if(index >= uuids.size){
      Promise.with(true)
    }else{
      upload(uuids[index]).then{ uploaded ->
        upload(uuids, index+1).then { restUploaded ->
          Promise.with(uploaded && restUploaded)
        }
      }
    }
  }

  private fun upload(uuid: UUID): Promise<Boolean> {
    return object : Promise<Boolean>() {
      init {
        val promise = this
        executor.submit {
          L.debug("Upload requested: $uuid")
          // Re-queueing on the single-threaded uploadExecutor means the retry runs only after the
          // running upload task ends. By then its completion step is already on executor, so the
          // fresh check sees the item as done or failed.
          if(uploadsInProgress.contains(uuid)){
            L.debug("Upload in progress: $uuid")
            uploadExecutor.submit {
              promise.resolveWith(upload(uuid))
            }
          }else if(!pendingUploads.contains(uuid)){
            L.debug("Upload already completed: $uuid")
            promise.fulfill(true) // completed
          }else{
            uploadsInProgress.add(uuid)
            L.debug("Upload scheduled: $uuid")
            uploadExecutor.submit {
              // "full" is the media file, and the "type" file beside it holds its content type.
              val file  = MediaField.mediaPath(ctx, uuid, "full")
              var contentType = "image/jpeg"
              try {
                contentType = MediaField.mediaPath(ctx, uuid, "type").readText()
              }catch(e: Exception){
                L.error("Failed to read media type, defaulting to $contentType", e)
              }
              try {
                L.debug("Uploading: $uuid")
                // blocking holds the uploadExecutor thread until the server answers, which keeps
                // uploads strictly one at a time.
                val remoteUUID = BirdataAPI.INSTANCE.upload(file, contentType, uuid).blocking
                L.debug("Upload succeeded: $uuid")
                // The state changes go back onto executor so that only that thread touches the
                // collections.
                executor.submit {
                  uploadsInProgress.remove(uuid)
                  pendingUploads.remove(uuid)
                  completedUploads[uuid] = remoteUUID
                  saveState()
                  promise.fulfill(true)
                }
              } catch (e: Exception) {
                L.debug("Upload failed: $uuid")
                L.error(e)
                executor.submit {
                  uploadsInProgress.remove(uuid)
                  promise.fulfill(false)
                }
              }
            }
          }
        }
      }
    }
  }

  fun uploadPending(): Promise<Boolean> {
    return object : Promise<Boolean>() {
      init {
        executor.submit {
          // Copied so the sequential upload walks a fixed list even if addMedia or removeMedia
          // change the set meanwhile.
          val uuids = pendingUploads.toMutableList()
          resolveWith(upload(uuids))
        }
      }
    }
  }

  fun remoteUUID(uuid: UUID): UUID? {
    // Blocks the caller until every executor task queued ahead of this lookup has run.
    return executor.submit<UUID?> { completedUploads[uuid] }.get()
  }

  /**
   * For example, "local:<uuid>" returns the server id if the upload has finished, or else the bare
   * "<uuid>". A string that is not a UUID makes fromString throw.
   */
  fun remoteUUIDString(uuidString: String): String {
    val s = uuidString.removePrefix("local:")
    val uuid = UUID.fromString(s)
    return remoteUUID(uuid)?.toString() ?: s
  }

  private fun loadState() {
    val pendingString = store.get("pendingUploads")
    if(pendingString != null && pendingString.isNotEmpty()){
      // The ", " split matches the default separator that joinToString uses in saveState.
      pendingUploads.addAll(pendingString.split(", ").map { s -> UUID.fromString(s) })
    }
    val completedString = store.get("completedUploads")
    if(completedString != null && completedString.isNotEmpty()){
      completedUploads.putAll(completedString.split(", ").map { s ->
        val parts = s.split("=")
        // Each entry has the form "local=remote", as written by saveState.
        UUID.fromString(parts[0]) to UUID.fromString(parts[1]) })
    }
  }

  private fun saveState(){
    store.put("pendingUploads", pendingUploads.joinToString { uuid -> uuid.toString() })
    store.put("completedUploads", completedUploads.entries.joinToString { (k, v) -> "$k=$v" })
  }

  fun addMedia(uuid: UUID) {
    executor.submit {
      pendingUploads.add(uuid)
      saveState()
      // uploadPending queues its snapshot behind this task, so the snapshot includes the newly
      // added id.
      uploadPending()
    }
  }

  fun removeMedia(uuid: UUID) {
    executor.submit {
      // An upload already in progress for this id still finishes and is recorded in
      // completedUploads.
      pendingUploads.remove(uuid)
      saveState()
    }
  }

  init {
    // Runs on first access of the object, on the caller's thread, before any executor task can see
    // the collections.
    loadState()
  }
}
