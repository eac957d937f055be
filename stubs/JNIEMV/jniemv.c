/* Stand-in for the EMV kernel libJNIEMV: keeps the terminal's TLV data and configuration; with no kernel, no card application is found. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define STATUS_OK 0
#define EMV_ERROR (-1)
#define MAX_TLV 128

static struct { int tag; char *value; } tlv[MAX_TLV];
static int tlv_count, app_count, capk_count, revoc_count;

static void set_status(JNIEnv *env, jobject self, int status) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "status", "I");
	(*env)->SetIntField(env, self, f, status);
}

static void tlv_put(int tag, const char *value) {
	int i;
	for (i = 0; i < tlv_count && tlv[i].tag != tag; i++);
	if (i == MAX_TLV) return;
	if (i == tlv_count) tlv_count++; else free(tlv[i].value);
	tlv[i].tag = tag;
	tlv[i].value = strdup(value);
	for (char *p = tlv[i].value; *p; p++) if (*p >= 'A' && *p <= 'F') *p += 'a' - 'A';
}

static void tlv_clear(void) {
	for (int i = 0; i < tlv_count; i++) free(tlv[i].value);
	tlv_count = 0;
}

/* Stores a String field of obj under tag when it is set. */
static void put_string(JNIEnv *env, jobject obj, const char *field, int tag) {
	jstring s = (jstring) (*env)->GetObjectField(env, obj,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;"));
	if (s == NULL) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	tlv_put(tag, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_byte(JNIEnv *env, jobject obj, const char *field, int tag) {
	char hex[3];
	jbyte b = (*env)->GetByteField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "B"));
	snprintf(hex, sizeof hex, "%02x", (unsigned char) b);
	tlv_put(tag, hex);
}

/* An amount as 6 bytes of BCD (n12). */
static void put_amount(JNIEnv *env, jobject obj, const char *field, int tag) {
	char bcd[13];
	jint v = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I"));
	snprintf(bcd, sizeof bcd, "%012u", (unsigned) v);
	tlv_put(tag, bcd);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_kernelInit(JNIEnv *env, jobject self, jobject param, jobject trans) {
	tlv_clear();
	app_count = capk_count = revoc_count = 0;
	if (param != NULL) {
		put_string(env, param, "merchName", 0x9F4E);
		put_string(env, param, "merchCateCode", 0x9F15);
		put_string(env, param, "merchId", 0x9F16);
		put_string(env, param, "termId", 0x9F1C);
		put_byte(env, param, "terminalType", 0x9F35);
		put_string(env, param, "capability", 0x9F33);
		put_string(env, param, "exCapability", 0x9F40);
		put_byte(env, param, "transCurrExp", 0x5F36);
		put_string(env, param, "countryCode", 0x9F1A);
		put_string(env, param, "transCurrCode", 0x5F2A);
		put_byte(env, param, "transType", 0x9C);
		put_string(env, param, "termIFDSn", 0x9F1E);
	}
	if (trans != NULL) {
		put_amount(env, trans, "authAmnt", 0x9F02);
		put_amount(env, trans, "otherAmnt", 0x9F03);
		put_string(env, trans, "transDate", 0x9A);
		put_string(env, trans, "transTime", 0x9F21);
	}
	set_status(env, self, STATUS_OK);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addApp(JNIEnv *env, jobject self, jobject app) {
	app_count++;
	set_status(env, self, STATUS_OK);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addCapk(JNIEnv *env, jobject self, jobject capk) {
	capk_count++;
	set_status(env, self, STATUS_OK);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addRevoc(JNIEnv *env, jobject self, jobject revoc) {
	revoc_count++;
	set_status(env, self, STATUS_OK);
}

/* No kernel step is waiting for the card. */
JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_getApduCommand(JNIEnv *env, jobject self) {
	return NULL;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setApduResult(JNIEnv *env, jobject self, jobject resp) {
}

/* No candidate application: an empty, mutable list. */
JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_appSelect(JNIEnv *env, jobject self, jint slot) {
	jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	set_status(env, self, EMV_ERROR);
	return list;
}

#define STEP(name) JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_##name(JNIEnv *env, jobject self) { set_status(env, self, EMV_ERROR); }
STEP(getFinalApp)
STEP(getProcessOption)
STEP(readAppData)
STEP(cardAuth)

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finalSelect(JNIEnv *env, jobject self, jint index) {
	set_status(env, self, EMV_ERROR);
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_transProcess(JNIEnv *env, jobject self) {
	set_status(env, self, EMV_ERROR);
	return EMV_ERROR;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_pinVerify(JNIEnv *env, jobject self, jint type, jstring pin) {
	set_status(env, self, EMV_ERROR);
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_actionAnalyse(JNIEnv *env, jobject self) {
	set_status(env, self, EMV_ERROR);
	return EMV_ERROR;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_onlineDataProcess(JNIEnv *env, jobject self, jstring script, jint ac, jint result) {
	set_status(env, self, EMV_ERROR);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setTLVData(JNIEnv *env, jobject self, jint tag, jstring data) {
	if (data == NULL) return;
	const char *c = (*env)->GetStringUTFChars(env, data, NULL);
	tlv_put(tag, c);
	(*env)->ReleaseStringUTFChars(env, data, c);
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getTLVDataByTag(JNIEnv *env, jobject self, jint tag) {
	for (int i = 0; i < tlv_count; i++)
		if (tlv[i].tag == tag) return (*env)->NewStringUTF(env, tlv[i].value);
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getScriptResult(JNIEnv *env, jobject self) {
	return NULL;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finishExchangeAPDU(JNIEnv *env, jobject self) {
}

/* Appends the bytes of a hex string field to buf; returns the new length. */
static int add_hex(JNIEnv *env, jobject obj, const char *field, unsigned char *buf, int len, int max) {
	jstring s = (jstring) (*env)->GetObjectField(env, obj,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;"));
	if (s == NULL) return len;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	for (size_t i = 0; c[i] && c[i + 1] && len < max; i += 2) {
		unsigned v;
		if (sscanf(c + i, "%2x", &v) != 1) break;
		buf[len++] = (unsigned char) v;
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
	return len;
}

/* EMV CA key check sum: SHA-1 of RID, index, modulus, exponent. */
JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getCapkCheckSum(JNIEnv *env, jobject self, jobject capk) {
	unsigned char buf[600], md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	char hex[2 * EVP_MAX_MD_SIZE + 1];
	int len = add_hex(env, capk, "RID", buf, 0, sizeof buf);
	buf[len++] = (unsigned char) (*env)->GetByteField(env, capk,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, capk), "keyID", "B"));
	len = add_hex(env, capk, "modul", buf, len, sizeof buf);
	len = add_hex(env, capk, "exponent", buf, len, sizeof buf);
	if (!EVP_Digest(buf, len, md, &mdlen, EVP_sha1(), NULL)) return NULL;
	for (unsigned i = 0; i < mdlen; i++) sprintf(hex + 2 * i, "%02x", md[i]);
	return (*env)->NewStringUTF(env, hex);
}
