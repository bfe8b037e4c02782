/*
 * Stand-in for conceal's native library conceal (libconceal.so, which the served AAR has for Android's ABIs
 * only), built by the Maven build for this machine as target/native/libconceal.so and loaded by
 * com.facebook.crypto.util.SystemNativeCryptoLibrary. It has just the native methods of
 * com.facebook.crypto.cipher.NativeGCMCipher, the AES-GCM cipher that Crypto.encrypt and Crypto.decrypt use,
 * done with OpenSSL's libcrypto: the key's length picks AES-128 or AES-256, the IV is the one given, the
 * additional data is authenticated, encryptFinal writes the tag and decryptFinal checks it.
 * The context lives in the Java field mCtxPtr. NativeMac and PasswordBasedKeyDerivation are left out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <openssl/evp.h>

#define FAILURE (-1)
#define SUCCESS 1

static EVP_CIPHER_CTX *get_ctx(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, "mCtxPtr", "J");
    return (EVP_CIPHER_CTX *) (intptr_t) (*env)->GetLongField(env, obj, field);
}

static void set_ctx(JNIEnv *env, jobject obj, EVP_CIPHER_CTX *ctx) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, "mCtxPtr", "J");
    (*env)->SetLongField(env, obj, field, (jlong) (intptr_t) ctx);
}

static jint cipher_init(JNIEnv *env, jobject obj, jbyteArray key, jbyteArray iv, int encrypt) {
    jsize keyLen = (*env)->GetArrayLength(env, key);
    jsize ivLen = (*env)->GetArrayLength(env, iv);
    const EVP_CIPHER *cipher = keyLen == 16 ? EVP_aes_128_gcm() : keyLen == 32 ? EVP_aes_256_gcm() : NULL;
    if (!cipher || ivLen <= 0) return FAILURE;

    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (!ctx) return FAILURE;
    jbyte *keyBytes = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *ivBytes = (*env)->GetByteArrayElements(env, iv, NULL);
    int ok = EVP_CipherInit_ex(ctx, cipher, NULL, NULL, NULL, encrypt)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, ivLen, NULL)
            && EVP_CipherInit_ex(ctx, NULL, NULL, (unsigned char *) keyBytes, (unsigned char *) ivBytes, encrypt);
    (*env)->ReleaseByteArrayElements(env, iv, ivBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, keyBytes, JNI_ABORT);
    if (!ok) {
        EVP_CIPHER_CTX_free(ctx);
        return FAILURE;
    }
    set_ctx(env, obj, ctx);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeFailure(JNIEnv *env, jclass cls) {
    return FAILURE;
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeEncryptInit(
        JNIEnv *env, jobject obj, jbyteArray key, jbyteArray iv) {
    return cipher_init(env, obj, key, iv, 1);
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeDecryptInit(
        JNIEnv *env, jobject obj, jbyteArray key, jbyteArray iv) {
    return cipher_init(env, obj, key, iv, 0);
}

/* Returns the number of bytes written to out at outOffset; in and out may be the same array. */
JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeUpdate(
        JNIEnv *env, jobject obj, jbyteArray data, jint offset, jint dataLen, jbyteArray out, jint outOffset) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    if (!ctx || offset < 0 || dataLen < 0 || outOffset < 0
            || offset > (*env)->GetArrayLength(env, data) - dataLen
            || outOffset > (*env)->GetArrayLength(env, out) - dataLen) {
        return FAILURE;
    }
    unsigned char *in = malloc(dataLen ? dataLen : 1);
    unsigned char *result = malloc(dataLen ? dataLen : 1);
    int written = 0;
    int ok = in && result;
    if (ok) {
        (*env)->GetByteArrayRegion(env, data, offset, dataLen, (jbyte *) in);
        ok = EVP_CipherUpdate(ctx, result, &written, in, dataLen);
    }
    if (ok) (*env)->SetByteArrayRegion(env, out, outOffset, written, (jbyte *) result);
    free(in);
    free(result);
    return ok ? written : FAILURE;
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeUpdateAad(
        JNIEnv *env, jobject obj, jbyteArray aad, jint aadLen) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    if (!ctx || aadLen < 0 || aadLen > (*env)->GetArrayLength(env, aad)) return FAILURE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, aad, NULL);
    int written = 0;
    int ok = EVP_CipherUpdate(ctx, NULL, &written, (unsigned char *) bytes, aadLen);
    (*env)->ReleaseByteArrayElements(env, aad, bytes, JNI_ABORT);
    return ok ? SUCCESS : FAILURE;
}

/* Ends the encryption and writes the tag of tagLen bytes into tag. */
JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeEncryptFinal(
        JNIEnv *env, jobject obj, jbyteArray tag, jint tagLen) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    unsigned char rest[EVP_MAX_BLOCK_LENGTH];
    unsigned char tagBytes[16];
    int written = 0;
    if (!ctx || tagLen <= 0 || tagLen > 16 || tagLen > (*env)->GetArrayLength(env, tag)) return FAILURE;
    if (!EVP_EncryptFinal_ex(ctx, rest, &written)
            || !EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, tagLen, tagBytes)) {
        return FAILURE;
    }
    (*env)->SetByteArrayRegion(env, tag, 0, tagLen, (jbyte *) tagBytes);
    return SUCCESS;
}

/* Ends the decryption; fails unless tag (tagLen bytes) matches the data and additional data. */
JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeDecryptFinal(
        JNIEnv *env, jobject obj, jbyteArray tag, jint tagLen) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    unsigned char rest[EVP_MAX_BLOCK_LENGTH];
    unsigned char tagBytes[16];
    int written = 0;
    if (!ctx || tagLen <= 0 || tagLen > 16 || tagLen > (*env)->GetArrayLength(env, tag)) return FAILURE;
    (*env)->GetByteArrayRegion(env, tag, 0, tagLen, (jbyte *) tagBytes);
    if (!EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, tagLen, tagBytes)
            || EVP_DecryptFinal_ex(ctx, rest, &written) <= 0) {
        return FAILURE;
    }
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeDestroy(JNIEnv *env, jobject obj) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    if (!ctx) return FAILURE;
    EVP_CIPHER_CTX_free(ctx);
    set_ctx(env, obj, NULL);
    return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_facebook_crypto_cipher_NativeGCMCipher_nativeGetCipherBlockSize(
        JNIEnv *env, jobject obj) {
    EVP_CIPHER_CTX *ctx = get_ctx(env, obj);
    return ctx ? EVP_CIPHER_CTX_block_size(ctx) : FAILURE;
}
