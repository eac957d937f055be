/* Stand-in for the native JNIDUKPT library: ANSI X9.24-1 TDES DUKPT key derivation and 3DES through OpenSSL libcrypto. */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <stdio.h>
#include <openssl/des.h>

/* Key variants of the current transaction key, by mode (MODE_0..MODE_4): PIN, MAC request, MAC response,
 * data request, data response. The two data variants are then passed through the one-way function of X9.24-1:2009. */
static const unsigned char VARIANT[5][8] = {
	{0, 0, 0, 0, 0, 0, 0, 0xFF}, {0, 0, 0, 0, 0, 0, 0xFF, 0}, {0, 0, 0, 0, 0xFF, 0, 0, 0},
	{0, 0, 0, 0, 0, 0xFF, 0, 0}, {0, 0, 0, 0xFF, 0, 0, 0, 0}};
static const unsigned char KEY_MASK[8] = {0xC0, 0xC0, 0xC0, 0xC0, 0, 0, 0, 0};

static void des_ecb(const unsigned char *key, const unsigned char *in, unsigned char *out) {
	DES_key_schedule ks;
	DES_set_key_unchecked((const_DES_cblock *) key, &ks);
	DES_ecb_encrypt((const_DES_cblock *) in, (DES_cblock *) out, &ks, DES_ENCRYPT);
}

static void tdes_ecb(const unsigned char *key, const unsigned char *in, unsigned char *out) {
	DES_key_schedule k1, k2;
	DES_set_key_unchecked((const_DES_cblock *) key, &k1);
	DES_set_key_unchecked((const_DES_cblock *) (key + 8), &k2);
	DES_ecb3_encrypt((const_DES_cblock *) in, (DES_cblock *) out, &k1, &k2, &k1, DES_ENCRYPT);
}

/* non-reversible key generation process: the 16-byte key is replaced by its child for register reg */
static void nrkgp(unsigned char *key, const unsigned char *reg) {
	unsigned char k[16], t[8], out[16];
	int i;
	for (int half = 0; half < 2; half++) {
		for (i = 0; i < 16; i++) k[i] = key[i] ^ (half ? 0 : KEY_MASK[i % 8]);
		for (i = 0; i < 8; i++) t[i] = reg[i] ^ k[8 + i];
		des_ecb(k, t, t);
		for (i = 0; i < 8; i++) out[8 * half + i] = t[i] ^ k[8 + i];
	}
	memcpy(key, out, 16);
}

/* initial PIN encryption key from the BDK and the KSN with its 21-bit counter cleared, then the current key */
static void derive(const unsigned char *bdk, const unsigned char *ksn, unsigned char *key) {
	unsigned char base[8], k[16], reg[8];
	int i;
	memcpy(base, ksn, 8);
	base[7] &= 0xE0;
	tdes_ecb(bdk, base, key);
	for (i = 0; i < 16; i++) k[i] = bdk[i] ^ KEY_MASK[i % 8];
	tdes_ecb(k, base, key + 8);
	memcpy(reg, ksn + 2, 8);
	reg[5] &= 0xE0;
	reg[6] = reg[7] = 0;
	unsigned long counter = ((unsigned long) (ksn[7] & 0x1F) << 16) | (ksn[8] << 8) | ksn[9];
	for (unsigned long bit = 0x100000; bit; bit >>= 1) {
		if (!(counter & bit)) continue;
		reg[5] |= bit >> 16;
		reg[6] |= bit >> 8;
		reg[7] |= bit;
		nrkgp(key, reg);
	}
}

static int nibble(char c) {
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

static int unhex(const char *s, unsigned char *out, size_t n) {
	for (size_t i = 0; i < n; i++) {
		int h = nibble(s[2 * i]), l = nibble(s[2 * i + 1]);
		if (h < 0 || l < 0) return 0;
		out[i] = (unsigned char) (h << 4 | l);
	}
	return 1;
}

/* text is hex; encryption zero-pads it to whole 8-byte blocks; 3DES-CBC with a zero IV */
static jstring run(JNIEnv *env, jstring jtext, jstring jbdk, jstring jksn, int mode, int enc) {
	if (!jtext || !jbdk || !jksn || mode < 0 || mode > 4) return NULL;
	const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
	const char *sb = (*env)->GetStringUTFChars(env, jbdk, NULL);
	const char *sk = (*env)->GetStringUTFChars(env, jksn, NULL);
	size_t tl = strlen(text), len = (tl / 2 + 7) / 8 * 8;
	unsigned char bdk[16], ksn[10], key[16], tmp[16], *buf = calloc(len + 1, 1);
	jstring res = NULL;
	int ok = tl % 2 == 0 && (enc || tl % 16 == 0) && strlen(sb) == 32 && strlen(sk) == 20
			&& unhex(text, buf, tl / 2) && unhex(sb, bdk, 16) && unhex(sk, ksn, 10);
	if (ok) {
		derive(bdk, ksn, key);
		for (int i = 0; i < 16; i++) key[i] ^= VARIANT[mode][i % 8];
		if (mode >= 3) {
			tdes_ecb(key, key, tmp);
			tdes_ecb(key, key + 8, tmp + 8);
			memcpy(key, tmp, 16);
		}
		DES_key_schedule k1, k2;
		DES_cblock iv = {0};
		DES_set_key_unchecked((const_DES_cblock *) key, &k1);
		DES_set_key_unchecked((const_DES_cblock *) (key + 8), &k2);
		DES_ede3_cbc_encrypt(buf, buf, (long) len, &k1, &k2, &k1, &iv, enc ? DES_ENCRYPT : DES_DECRYPT);
		char *hex = malloc(2 * len + 1);
		for (size_t i = 0; i < len; i++) sprintf(hex + 2 * i, "%02X", buf[i]);
		hex[2 * len] = 0;
		res = (*env)->NewStringUTF(env, hex);
		free(hex);
	}
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jtext, text);
	(*env)->ReleaseStringUTFChars(env, jbdk, sb);
	(*env)->ReleaseStringUTFChars(env, jksn, sk);
	return res;
}

/* plain entry points use the PIN variant the reader encrypts with; the HSM ones the data variant an HSM derives */
JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_encrypt(JNIEnv *e, jclass c, jstring t, jstring b, jstring k) {
	return run(e, t, b, k, 0, 1);
}

JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_decrypt(JNIEnv *e, jclass c, jstring t, jstring b, jstring k) {
	return run(e, t, b, k, 0, 0);
}

JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_encryptHSM(JNIEnv *e, jclass c, jstring t, jstring b, jstring k) {
	return run(e, t, b, k, 3, 1);
}

JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_decryptHSM(JNIEnv *e, jclass c, jstring t, jstring b, jstring k) {
	return run(e, t, b, k, 3, 0);
}

JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_encryptData(JNIEnv *e, jclass c, jstring t, jstring b, jstring k, jint m) {
	return run(e, t, b, k, m, 1);
}

JNIEXPORT jstring JNICALL Java_com_symevan_security_JNIDukpt_decryptData(JNIEnv *e, jclass c, jstring t, jstring b, jstring k, jint m) {
	return run(e, t, b, k, m, 0);
}
