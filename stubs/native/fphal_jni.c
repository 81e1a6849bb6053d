/*
 * Stand-in for the vendor's fingerprint libraries (reader drivers, matching engine and HAL), which
 * can't be had: libfphal_jni, implementing the native methods of com.melnelor.fphal.Native. The
 * other libraries that Native loads are built as empty shared libraries.
 *
 * Reader: a capture reads the binary PGM (P5, 8-bit, of the sensor's size) named by the system
 * property fphal.image; no such file, or one of another size, is no finger on the sensor.
 * Engine: a template is the mean grey level of each cell of a GRID x GRID grid over the image; the
 * dissimilarity of two templates is the mean difference of their cells.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <math.h>

#define SENSOR_WIDTH 256
#define SENSOR_HEIGHT 320
#define SENSOR_DPI 500
#define GRID 16
#define TEMPLATE_SIZE (GRID * GRID)
#define MATCH_THRESHOLD 8

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value)
{
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"), value);
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_OpenReader(JNIEnv *env, jclass cls, jobject reader)
{
    set_long(env, reader, "mHandle", 1);
    set_int(env, reader, "mImageWidth", SENSOR_WIDTH);
    set_int(env, reader, "mImageHeight", SENSOR_HEIGHT);
    set_int(env, reader, "mImageSize", SENSOR_WIDTH * SENSOR_HEIGHT);
    set_int(env, reader, "mImageDpi", SENSOR_DPI);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_CloseReader(JNIEnv *env, jclass cls, jobject reader)
{
    set_long(env, reader, "mHandle", 0);
    return 0;
}

/* Reads the image named by fphal.image into pixels; 0 on success. */
static int read_image(JNIEnv *env, unsigned char *pixels)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "fphal.image"));
    if (path == NULL)
        return -1;

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL)
        return -1;

    int width = 0, height = 0, maxval = 0;
    int ok = fscanf(file, "P5 %d %d %d", &width, &height, &maxval) == 3
            && width == SENSOR_WIDTH && height == SENSOR_HEIGHT && maxval > 0 && maxval < 256
            && fgetc(file) != EOF
            && fread(pixels, 1, SENSOR_WIDTH * SENSOR_HEIGHT, file) == SENSOR_WIDTH * SENSOR_HEIGHT;
    fclose(file);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_CaptureFinger(JNIEnv *env, jclass cls, jobject reader, jobject result)
{
    static unsigned char pixels[SENSOR_WIDTH * SENSOR_HEIGHT];
    if (read_image(env, pixels) != 0)
        return -1;

    /* NFIQ from 1 (best) to 5 (worst), by the image's contrast (standard deviation). */
    double sum = 0, squares = 0;
    for (int i = 0; i < SENSOR_WIDTH * SENSOR_HEIGHT; i++) {
        sum += pixels[i];
        squares += (double) pixels[i] * pixels[i];
    }
    double mean = sum / (SENSOR_WIDTH * SENSOR_HEIGHT);
    int deviation = (int) sqrt(squares / (SENSOR_WIDTH * SENSOR_HEIGHT) - mean * mean);
    set_int(env, result, "mNfiqScore", deviation >= 64 ? 1 : 5 - deviation / 16);

    jbyteArray image = (*env)->NewByteArray(env, SENSOR_WIDTH * SENSOR_HEIGHT);
    (*env)->SetByteArrayRegion(env, image, 0, SENSOR_WIDTH * SENSOR_HEIGHT, (const jbyte *) pixels);
    jfieldID imageField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, result), "mImageData", "[B");
    (*env)->SetObjectField(env, result, imageField, image);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_CancelCapture(JNIEnv *env, jclass cls, jobject reader)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_OpenEngine(JNIEnv *env, jclass cls, jobject engine)
{
    set_long(env, engine, "mHandle", 1);
    set_int(env, engine, "mTemplateSize", TEMPLATE_SIZE);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_CloseEngine(JNIEnv *env, jclass cls, jobject engine)
{
    set_long(env, engine, "mHandle", 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_CreateTemplate(JNIEnv *env, jclass cls, jobject engine,
        jbyteArray imageData, jint width, jint height, jbyteArray templateOut)
{
    if (imageData == NULL || templateOut == NULL || width < GRID || height < GRID
            || (*env)->GetArrayLength(env, imageData) < width * height
            || (*env)->GetArrayLength(env, templateOut) < TEMPLATE_SIZE)
        return -1;

    jbyte *image = (*env)->GetByteArrayElements(env, imageData, NULL);
    jbyte cells[TEMPLATE_SIZE];
    for (int row = 0; row < GRID; row++) {
        for (int col = 0; col < GRID; col++) {
            long sum = 0, count = 0;
            for (int y = row * height / GRID; y < (row + 1) * height / GRID; y++) {
                for (int x = col * width / GRID; x < (col + 1) * width / GRID; x++) {
                    sum += (unsigned char) image[y * width + x];
                    count++;
                }
            }
            cells[row * GRID + col] = (jbyte) (sum / count);
        }
    }
    (*env)->ReleaseByteArrayElements(env, imageData, image, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, templateOut, 0, TEMPLATE_SIZE, cells);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melnelor_fphal_Native_MatchTemplate(JNIEnv *env, jclass cls, jobject engine,
        jbyteArray imageTemplate, jbyteArray cardTemplate, jobject matchResult)
{
    if (imageTemplate == NULL || cardTemplate == NULL)
        return -1;

    /* Templates of different lengths don't match: mMatch stays false. */
    jsize length = (*env)->GetArrayLength(env, imageTemplate);
    if (length == 0 || length != (*env)->GetArrayLength(env, cardTemplate))
        return 0;
    jbyte *first = (*env)->GetByteArrayElements(env, imageTemplate, NULL);
    jbyte *second = (*env)->GetByteArrayElements(env, cardTemplate, NULL);
    long difference = 0;
    for (jsize i = 0; i < length; i++)
        difference += labs((long) (unsigned char) first[i] - (unsigned char) second[i]);
    (*env)->ReleaseByteArrayElements(env, imageTemplate, first, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, cardTemplate, second, JNI_ABORT);

    int score = (int) (difference / length);
    set_int(env, matchResult, "mScore", score);
    (*env)->SetBooleanField(env, matchResult,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, matchResult), "mMatch", "Z"), score < MATCH_THRESHOLD);
    return 0;
}
