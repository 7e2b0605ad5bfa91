/*
 * Stands in for libdalbedor, the native music engine behind ExtensionContext. It renders only
 * silence: its song is four chords of half a second each, played one song at a time. Every call
 * logs one line through android.util.Log.d under the tag "dalbedor", so that the host sees what
 * the Java side handed on.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CHORDS 4
#define BYTES_PER_SECOND (44100 * 2 * 2)
#define CHORD_BYTES (BYTES_PER_SECOND / 2)
#define BUFFER_BYTES 8192
#define CB_FINISHED 2

static char *dataDir;
static int bufferCount = 2;
/* The chord playing, or the one that the next play starts from. */
static volatile int chord;
static int sectionFrom, sectionTo, sectionSync;
/* The number of the play that runs, or 0; each play has its own. */
static volatile int playing;
static int plays;

static void logLine(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "dalbedor");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, d, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void putLE(FILE *file, unsigned int value, int bytes) {
    for (int i = 0; i < bytes; i++) {
        fputc((value >> (8 * i)) & 0xff, file);
    }
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeInit(JNIEnv *env, jobject self, jstring dir, jobject assets, jint buffers) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    free(dataDir);
    dataDir = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    bufferCount = buffers;
    logLine(env, "nativeInit %s %d", dataDir, bufferCount);
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeLoad(JNIEnv *env, jobject self, jint a, jint b, jboolean loop) {
    chord = 0;
    logLine(env, "nativeLoad %d %d %s", a, b, loop ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeSeek(JNIEnv *env, jobject self, jint to) {
    chord = to;
    logLine(env, "nativeSeek %d", to);
}

/* Plays from the current chord to the last, one block of silence at a time, paced to its playing
 * time. A seek moves the play after the current block; a pause, a stop or a newer play ends it
 * there. */
JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativePlay(JNIEnv *env, jobject self, jobject track) {
    int play = ++plays;
    playing = play;
    logLine(env, "nativePlay from chord %d", chord);
    jclass context = (*env)->GetObjectClass(env, self);
    jmethodID chordChange = (*env)->GetMethodID(env, context, "chordChangeCallback", "(II)V");
    jmethodID eventCallback = (*env)->GetMethodID(env, context, "eventCallback", "(I)V");
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, track), "write", "([BII)I");
    int blockBytes = bufferCount * BUFFER_BYTES;
    jbyteArray block = (*env)->NewByteArray(env, blockBytes);
    while (chord < CHORDS && playing == play && !(*env)->ExceptionCheck(env)) {
        int now = chord;
        (*env)->CallVoidMethod(env, self, chordChange, 0, now);
        for (int left = CHORD_BYTES; left > 0 && chord == now && playing == play && !(*env)->ExceptionCheck(env);) {
            int bytes = left < blockBytes ? left : blockBytes;
            (*env)->CallIntMethod(env, track, write, block, 0, bytes);
            usleep(bytes * 1000000LL / BYTES_PER_SECOND);
            left -= bytes;
        }
        if (chord == now && playing == play) {
            chord++;
        }
    }
    (*env)->DeleteLocalRef(env, block);
    if (playing == play && !(*env)->ExceptionCheck(env)) {
        playing = 0;
        chord = 0;
        logLine(env, "nativePlay finished");
        (*env)->CallVoidMethod(env, self, eventCallback, CB_FINISHED);
    }
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativePause(JNIEnv *env, jobject self) {
    playing = 0;
    logLine(env, "nativePause");
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeStop(JNIEnv *env, jobject self) {
    playing = 0;
    logLine(env, "nativeStop");
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeSectionLoop(JNIEnv *env, jobject self, jint from, jint to) {
    sectionFrom = from;
    sectionTo = to;
    logLine(env, "nativeSectionLoop %d %d", from, to);
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeSectionSync(JNIEnv *env, jobject self, jint section) {
    sectionSync = section;
    logLine(env, "nativeSectionSync %d", section);
}

/* Writes the whole song's silence as a 44100 Hz 16-bit stereo PCM WAV to _temp.wav in the data
 * dir. */
JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeExportWav(JNIEnv *env, jobject self, jint n) {
    logLine(env, "nativeExportWav %d", n);
    char path[4096];
    snprintf(path, sizeof path, "%s/_temp.wav", dataDir ? dataDir : ".");
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        logLine(env, "nativeExportWav cannot write %s", path);
        return;
    }
    unsigned int dataBytes = CHORDS * CHORD_BYTES;
    fputs("RIFF", file);
    putLE(file, 36 + dataBytes, 4);
    fputs("WAVEfmt ", file);
    putLE(file, 16, 4);
    putLE(file, 1, 2);
    putLE(file, 2, 2);
    putLE(file, 44100, 4);
    putLE(file, BYTES_PER_SECOND, 4);
    putLE(file, 4, 2);
    putLE(file, 16, 2);
    fputs("data", file);
    putLE(file, dataBytes, 4);
    static const char silence[CHORD_BYTES];
    for (int i = 0; i < CHORDS; i++) {
        fwrite(silence, 1, CHORD_BYTES, file);
    }
    fclose(file);
}

JNIEXPORT void JNICALL Java_com_dalbedor_ext_ExtensionContext_nativeDestroy(JNIEnv *env, jobject self) {
    playing = 0;
    free(dataDir);
    dataDir = NULL;
    logLine(env, "nativeDestroy");
}
