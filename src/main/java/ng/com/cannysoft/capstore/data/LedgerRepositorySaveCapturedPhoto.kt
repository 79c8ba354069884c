/*
 * stores a new photo under its cap, takes the order id from `cap`, queues the row for sync and
 * adds an upload entry for the file.
 */
package ng.com.cannysoft.capstore.data

import java.io.File

/** Records a newly captured photo and queues it for upload. */
internal suspend fun LedgerRepository.saveCapturedPhoto(
    id: String,
    capId: String,
    cap: CapEntity,
    thumb: File,
    full: File,
    hash: String,
    now: Long,
) {
    // sort is one past the cap's current highest, so a new photo goes last.
    val photo = PhotoEntity(
        id = id,
        capId = capId,
        orderId = cap.orderId,
        thumbPath = thumb.absolutePath,
        fullPath = full.absolutePath,
        sha256 = hash,
        sortOrder = db.photos().maxSort(capId) + 1,
        false,
        now,
        now,
    )
    db.photos().upsert(photo)
    queue("photo", id, photoPayload(photo))
    // tell the uploader there's a new photo to send
    db.photoQueue().upsert(PhotoQueueEntity(photoId = id, kind = "upload"))
}
