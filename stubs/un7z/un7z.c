/*
 * Stand-in for the game's un7z native library, which this project does not have: the three JNI
 * functions that com.caldatia.sevenz.Un7z declares, extracting a 7z archive from the app's assets
 * with libarchive. Archives may extract on several threads at once; the progress is shared.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK_SIZE 65536

static pthread_mutex_t progress_lock = PTHREAD_MUTEX_INITIALIZER;
static long long bytes_to_write = 0;
static long long bytes_written = 0;

static void add_progress(long long to_write, long long written) {
    pthread_mutex_lock(&progress_lock);
    bytes_to_write += to_write;
    bytes_written += written;
    pthread_mutex_unlock(&progress_lock);
}

static int exception_cleared(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionClear(env);
    return 1;
}

/* The whole asset, read through AssetManager.open(path); NULL when it can't be read. */
static char *read_asset(JNIEnv *env, jobject am, jstring path, size_t *size) {
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am),
                                         "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, am, open, path);
    if (exception_cleared(env)) {
        return NULL;
    }

    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, CHUNK_SIZE);
    size_t capacity = CHUNK_SIZE;
    char *data = malloc(capacity);
    jint count;

    *size = 0;
    while ((count = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
        if (*size + count > capacity) {
            capacity *= 2;
            data = realloc(data, capacity);
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, count, (jbyte *)(data + *size));
        *size += count;
    }
    if (exception_cleared(env)) {
        free(data);
        data = NULL;
    }
    (*env)->CallVoidMethod(env, in, close);
    exception_cleared(env);
    return data;
}

static struct archive *open_7z(const char *data, size_t size) {
    struct archive *archive = archive_read_new();
    archive_read_support_format_7zip(archive);
    if (archive_read_open_memory(archive, data, size) != ARCHIVE_OK) {
        archive_read_free(archive);
        return NULL;
    }
    return archive;
}

/* The bytes that the archive's entries hold; -1 when it is no 7z archive. */
static long long size_to_write(const char *data, size_t size) {
    struct archive *archive = open_7z(data, size);
    struct archive_entry *entry;
    long long total = 0;
    int result;

    if (archive == NULL) {
        return -1;
    }
    while ((result = archive_read_next_header(archive, &entry)) == ARCHIVE_OK) {
        total += archive_entry_size(entry);
    }
    archive_read_free(archive);
    return result == ARCHIVE_EOF ? total : -1;
}

/* Writes every entry under dest_path; 0 on success. */
static int extract(const char *data, size_t size, const char *dest_path) {
    struct archive *archive = open_7z(data, size);
    struct archive *disk = archive_write_disk_new();
    struct archive_entry *entry;
    const void *block;
    size_t length;
    la_int64_t offset;
    int result;

    archive_write_disk_set_options(disk, ARCHIVE_EXTRACT_SECURE_NODOTDOT);
    while ((result = archive_read_next_header(archive, &entry)) == ARCHIVE_OK) {
        const char *name = archive_entry_pathname(entry);
        char *path = malloc(strlen(dest_path) + strlen(name) + 2);
        sprintf(path, "%s/%s", dest_path, name);
        archive_entry_set_pathname(entry, path);
        free(path);

        if (archive_write_header(disk, entry) != ARCHIVE_OK) {
            break;
        }
        while ((result = archive_read_data_block(archive, &block, &length, &offset)) == ARCHIVE_OK) {
            if (archive_write_data_block(disk, block, length, offset) != ARCHIVE_OK) {
                result = ARCHIVE_FATAL;
                break;
            }
            add_progress(0, length);
        }
        if (result != ARCHIVE_EOF || archive_write_finish_entry(disk) != ARCHIVE_OK) {
            result = ARCHIVE_FATAL;
            break;
        }
    }
    archive_read_free(archive);
    archive_write_free(disk);
    return result == ARCHIVE_EOF ? 0 : 3;
}

/* idxFile, the archive's place in the game's list, is not needed here. Returns 0 on success,
   1 when the asset is missing, 2 when it is no 7z archive, 3 when a file can't be written. */
JNIEXPORT jint JNICALL Java_com_caldatia_sevenz_Un7z_un7zip(JNIEnv *env, jclass clazz, jobject am,
                                                           jstring inPath, jstring destPath, jint idxFile) {
    size_t size;
    char *data = read_asset(env, am, inPath, &size);
    if (data == NULL) {
        return 1;
    }

    int result = 2;
    long long total = size_to_write(data, size);
    if (total >= 0) {
        const char *dest_path = (*env)->GetStringUTFChars(env, destPath, NULL);
        add_progress(total, 0);
        result = extract(data, size, dest_path);
        (*env)->ReleaseStringUTFChars(env, destPath, dest_path);
    }
    free(data);
    return result;
}

JNIEXPORT jdouble JNICALL Java_com_caldatia_sevenz_Un7z_getprogress(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&progress_lock);
    double progress = bytes_to_write == 0 ? 0 : (double)bytes_written / bytes_to_write;
    pthread_mutex_unlock(&progress_lock);
    return progress;
}

JNIEXPORT void JNICALL Java_com_caldatia_sevenz_Un7z_resetprogress(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&progress_lock);
    bytes_to_write = 0;
    bytes_written = 0;
    pthread_mutex_unlock(&progress_lock);
}
