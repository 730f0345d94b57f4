/*
 * JNI glue of jp.co.telvador.mecab.Mecab (the native library "mecab", built as libmecab.so),
 * on the MeCab C API of libmecab (<mecab.h>, -lmecab).
 *
 * A Java int can't hold a pointer, so the taggers live in a table: the handle that Java keeps is
 * the slot index (1 and up; 0 means "no tagger", i.e. a failed or released one).
 * One lock guards the table and every call into a tagger, since a tagger is not thread-safe and
 * the finalizer thread may release one while another thread uses the table.
 *
 * A tagger is made as model + tagger (mecab_model_new2 with the same arguments, then
 * mecab_model_new_tagger), not with mecab_new2: libmecab 0.996's mecab_new2 loses the reason of a
 * failure (mecab_strerror(NULL) stays ""), while mecab_model_new2 keeps it. That text is per thread in
 * libmecab, so it is copied here when a creation fails and error() of a failed Mecab (handle 0)
 * gives the copy on any thread.
 *
 * Strings cross the boundary as real UTF-8 (String.getBytes(UTF_8) / new String(bytes, UTF_8)),
 * not JNI's modified UTF-8, so text outside the BMP survives.
 */
#include <jni.h>
#include <mecab.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    mecab_model_t *model;
    mecab_t *tagger;
} slot_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static slot_t *slots = NULL;       /* slot 0 is never used */
static jint capacity = 0;
static char lastError[1024];       /* mecab_strerror(NULL) of the last failed creation */

static jclass stringClass;         /* java.lang.String */
static jobject utf8;               /* StandardCharsets.UTF_8 */
static jmethodID getBytes;         /* String.getBytes(Charset) */
static jmethodID newString;        /* String(byte[], Charset) */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass charsets;
    jfieldID field;
    jclass cls;

    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    cls = (*env)->FindClass(env, "java/lang/String");
    charsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
    if (cls == NULL || charsets == NULL) {
        return JNI_ERR;
    }
    field = (*env)->GetStaticFieldID(env, charsets, "UTF_8", "Ljava/nio/charset/Charset;");
    getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/nio/charset/Charset;)[B");
    newString = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/nio/charset/Charset;)V");
    if (field == NULL || getBytes == NULL || newString == NULL) {
        return JNI_ERR;
    }
    stringClass = (*env)->NewGlobalRef(env, cls);
    utf8 = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, charsets, field));
    if (stringClass == NULL || utf8 == NULL) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}

/* The UTF-8 bytes of s as a NUL-terminated copy (free() it), or NULL (s null, or an exception pending). */
static char *toUtf8(JNIEnv *env, jstring s, jsize *length)
{
    jbyteArray bytes;
    jsize n;
    char *out;

    if (s == NULL) {
        return NULL;
    }
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, utf8);
    if (bytes == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, bytes);
    out = malloc((size_t) n + 1);
    if (out == NULL) {
        (*env)->DeleteLocalRef(env, bytes);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "mecab_jni");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    (*env)->DeleteLocalRef(env, bytes);
    out[n] = '\0';
    if (length != NULL) {
        *length = n;
    }
    return out;
}

/* A Java String of the UTF-8 text s (copied), or NULL when s is NULL. */
static jstring fromUtf8(JNIEnv *env, const char *s)
{
    jsize n;
    jbyteArray bytes;
    jstring out;

    if (s == NULL) {
        return NULL;
    }
    n = (jsize) strlen(s);
    bytes = (*env)->NewByteArray(env, n);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
    out = (jstring) (*env)->NewObject(env, stringClass, newString, bytes, utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

/* The tagger of a handle, or NULL. Call with the lock held. */
static mecab_t *tagger(jint handle)
{
    if (handle <= 0 || handle >= capacity) {
        return NULL;
    }
    return slots[handle].tagger;
}

/* Stores model and tagger in a free slot and returns its index, or 0 when the table can't grow. Call with the lock held. */
static jint store(mecab_model_t *model, mecab_t *t)
{
    jint i;
    jint grown;
    slot_t *table;

    for (i = 1; i < capacity && slots[i].tagger != NULL; i++) {
    }
    if (i >= capacity) {
        grown = capacity == 0 ? 16 : capacity * 2;
        table = realloc(slots, (size_t) grown * sizeof(slot_t));
        if (table == NULL) {
            return 0;
        }
        memset(table + capacity, 0, (size_t) (grown - capacity) * sizeof(slot_t));
        slots = table;
        i = capacity == 0 ? 1 : capacity;
        capacity = grown;
    }
    slots[i].model = model;
    slots[i].tagger = t;
    return i;
}

/* Keeps libmecab's text of the failure that just happened on this thread. Call with the lock held. */
static void keepError(void)
{
    const char *e = mecab_strerror(NULL);

    strncpy(lastError, e != NULL ? e : "", sizeof lastError - 1);
    lastError[sizeof lastError - 1] = '\0';
}

JNIEXPORT jint JNICALL Java_jp_co_telvador_mecab_Mecab_nativeMecabNew2
  (JNIEnv *env, jobject self, jstring arg)
{
    char *a;
    mecab_model_t *model;
    mecab_t *m = NULL;
    jint handle = 0;

    (void) self;
    a = toUtf8(env, arg, NULL);
    if (a == NULL) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    model = mecab_model_new2(a);
    if (model != NULL) {
        m = mecab_model_new_tagger(model);
    }
    if (m != NULL) {
        handle = store(model, m);
        if (handle == 0) {
            strcpy(lastError, "mecab_jni: out of memory for the tagger table");
        }
    } else {
        keepError();
    }
    if (handle == 0) {
        if (m != NULL) {
            mecab_destroy(m);
        }
        if (model != NULL) {
            mecab_model_destroy(model);
        }
    }
    pthread_mutex_unlock(&lock);
    free(a);
    return handle;
}

JNIEXPORT jstring JNICALL Java_jp_co_telvador_mecab_Mecab_nativeSparseTostr
  (JNIEnv *env, jobject self, jint handle, jstring str)
{
    char *text;
    jsize length = 0;
    mecab_t *m;
    jstring out = NULL;

    (void) self;
    text = toUtf8(env, str, &length);
    if (text == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&lock);
    m = tagger(handle);
    if (m != NULL) {
        /* The result points into the tagger's buffer: copy it before the lock is let go. */
        out = fromUtf8(env, mecab_sparse_tostr2(m, text, (size_t) length));
    }
    pthread_mutex_unlock(&lock);
    free(text);
    return out;
}

JNIEXPORT jstring JNICALL Java_jp_co_telvador_mecab_Mecab_nativeError
  (JNIEnv *env, jobject self, jint handle)
{
    jstring out = NULL;
    mecab_t *m;

    (void) self;
    pthread_mutex_lock(&lock);
    if (handle == 0) {
        /* No tagger: libmecab's mecab_strerror(NULL) of the last failed creation. */
        out = fromUtf8(env, lastError);
    } else {
        m = tagger(handle);
        if (m != NULL) {
            out = fromUtf8(env, mecab_strerror(m));
        }
    }
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_jp_co_telvador_mecab_Mecab_nativeDestroy
  (JNIEnv *env, jobject self, jint handle)
{
    mecab_t *m;

    (void) env;
    (void) self;
    pthread_mutex_lock(&lock);
    m = tagger(handle);
    if (m != NULL) {
        mecab_destroy(m);
        mecab_model_destroy(slots[handle].model);
        slots[handle].model = NULL;
        slots[handle].tagger = NULL;
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_jp_co_telvador_mecab_Mecab_nativeVersion
  (JNIEnv *env, jclass cls)
{
    (void) cls;
    return fromUtf8(env, mecab_version());
}
