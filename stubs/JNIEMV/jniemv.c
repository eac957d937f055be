/* Stand-in for the native EMV kernel JNIEMV: EMV contact transaction flow over ApduLoop's mailbox, without cryptography. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/sha.h>

/* com.symevan.emv.EMVConstants */
#define STATUS_OK 0
#define EMV_ERROR (-1)
#define EMV_USER_CANCEL (-2)
#define EMV_RESELECT_APP (-4)
#define EMV_DENIAL (-5)
#define ICC_RSP_6985 (-7)
#define EMV_RSP_ERR (-8)
#define EMV_CVM_ONLINE_PIN 1
#define EMV_CVM_OFF_PLAIN_PIN 2
#define EMV_CVM_OFF_ENCRYPT_PIN 3
#define EMV_AC_AAC 0
#define EMV_AC_TC 1
#define EMV_AC_ARQC 2
#define ONLINE_APPROVE 0
#define ONLINE_DENIAL 2

typedef unsigned char u8;

/* ---- TLV store: what the terminal set and what the card returned ---- */
#define MAXTLV 160
static struct { int tag, len; u8 val[256]; } tlv[MAXTLV];
static int ntlv;
static pthread_mutex_t tlvmu = PTHREAD_MUTEX_INITIALIZER;

static int tlv_find(int tag) {
	for (int i = 0; i < ntlv; i++) if (tlv[i].tag == tag) return i;
	return -1;
}

static void tlv_set(int tag, const u8 *v, int len) {
	if (len < 0 || len > 256) return;
	pthread_mutex_lock(&tlvmu);
	int i = tlv_find(tag);
	if (i < 0 && ntlv < MAXTLV) i = ntlv++;
	if (i >= 0) { tlv[i].tag = tag; tlv[i].len = len; memcpy(tlv[i].val, v, len); }
	pthread_mutex_unlock(&tlvmu);
}

/* value of tag copied into out (may be NULL); length, or -1 when absent */
static int tlv_get(int tag, u8 *out) {
	pthread_mutex_lock(&tlvmu);
	int i = tlv_find(tag), len = i < 0 ? -1 : tlv[i].len;
	if (i >= 0 && out) memcpy(out, tlv[i].val, len);
	pthread_mutex_unlock(&tlvmu);
	return len;
}

/* one BER-TLV object at p (n bytes left): tag, value offset and value length; 0 when malformed */
static int ber(const u8 *p, int n, int *tag, int *off, int *len) {
	int i = 0, t;
	if (n < 2) return 0;
	t = p[i++];
	if ((t & 0x1F) == 0x1F) do { if (i >= n) return 0; t = t << 8 | p[i]; } while (p[i++] & 0x80);
	if (i >= n) return 0;
	int l = p[i++];
	if (l & 0x80) {
		int k = l & 0x7F;
		if (k < 1 || k > 2 || i + k > n) return 0;
		for (l = 0; k--; ) l = l << 8 | p[i++];
	}
	if (i + l > n) return 0;
	*tag = t; *off = i; *len = l;
	return 1;
}

static int is_constructed(int tag) {
	while (tag > 0xFF) tag >>= 8;
	return tag & 0x20;
}

/* stores every primitive object of a BER-TLV list, descending into templates; 0 when malformed */
static int tlv_parse(const u8 *p, int n) {
	int tag, off, len;
	while (n > 0) {
		if (p[0] == 0x00 || p[0] == 0xFF) { p++; n--; continue; }
		if (!ber(p, n, &tag, &off, &len)) return 0;
		if (is_constructed(tag)) { if (!tlv_parse(p + off, len)) return 0; }
		else tlv_set(tag, p + off, len);
		p += off + len; n -= off + len;
	}
	return 1;
}

static void tvr_set(int byte, int bit) {
	u8 v[5] = {0};
	tlv_get(0x95, v);
	v[byte] |= bit;
	tlv_set(0x95, v, 5);
}

static void tsi_set(int bit) {
	u8 v[2] = {0};
	tlv_get(0x9B, v);
	v[0] |= bit;
	tlv_set(0x9B, v, 2);
}

static int hex2bin(const char *s, u8 *out, int max) {
	int n = 0;
	for (; s[0] && s[1] && n < max; s += 2) {
		unsigned v;
		if (sscanf(s, "%2x", &v) != 1) return -1;
		out[n++] = (u8) v;
	}
	return n;
}

/* ---- terminal configuration ---- */
typedef struct { u8 aid[16]; int aidLen, selFlag, priority, floorLimitCheck; long floorLimit; u8 tacDen[5], tacOnl[5], tacDef[5], ver[2], acq[6]; } App;
#define MAXAPP 50
static App apps[MAXAPP];
static int napp;
typedef struct { u8 rid[5], index, modul[256], exp[3], sum[20]; int modLen, expLen; } Capk;
static Capk capks[30];
static int ncapk;
static struct { u8 rid[5], index, sn[3]; } revocs[30];
static int nrevoc;

/* candidates from application selection, in the order of Java's list */
typedef struct { u8 aid[16]; int aidLen, app; } Cand;
static Cand cands[MAXAPP];
static int ncand, cur = -1, curApp = -1;
static int cvmPos, cvmRule;

/* ---- mailbox served by ApduLoop ---- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static u8 cmdBuf[261], rspBuf[514];
static int cmdLen, rspLen, pending, ready, aborted;

/* sends one C-APDU through the mailbox and waits for the R-APDU; the SW, or -1 when the exchange was ended */
static int exchange(const u8 *apdu, int len, u8 *rsp, int *rlen) {
	pthread_mutex_lock(&mu);
	if (aborted) { pthread_mutex_unlock(&mu); return -1; }
	memcpy(cmdBuf, apdu, len);
	cmdLen = len; pending = 1; ready = 0;
	while (!ready && !aborted) pthread_cond_wait(&cv, &mu);
	int sw = -1;
	if (ready) {
		*rlen = rspLen - 2;
		memcpy(rsp, rspBuf, rspLen - 2);
		sw = rspBuf[rspLen - 2] << 8 | rspBuf[rspLen - 1];
	}
	pending = ready = 0;
	pthread_mutex_unlock(&mu);
	return sw;
}

/* exchange with T=0 GET RESPONSE on 61xx */
static int transmit(const u8 *apdu, int len, u8 *rsp, int *rlen) {
	int sw = exchange(apdu, len, rsp, rlen);
	if ((sw >> 8) == 0x61) {
		u8 gr[5] = {0x00, 0xC0, 0x00, 0x00, (u8) sw};
		sw = exchange(gr, 5, rsp, rlen);
	}
	return sw;
}

static JNIEnv *jenv;
static jobject jthis;

static void set_status(int s) {
	jclass c = (*jenv)->GetObjectClass(jenv, jthis);
	(*jenv)->SetIntField(jenv, jthis, (*jenv)->GetFieldID(jenv, c, "status", "I"), s);
}

#define ENTER(env, thiz) jenv = env; jthis = thiz

/* ---- Java bean access ---- */
static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static int str_bytes(JNIEnv *env, jobject o, const char *getter, u8 *out, int max) {
	jstring s = call_obj(env, o, getter, "()Ljava/lang/String;");
	if (!s) return -1;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	int n = hex2bin(c, out, max);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return n;
}

static int call_byte(JNIEnv *env, jobject o, const char *name) {
	return (*env)->CallByteMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()B")) & 0xFF;
}

static int call_int(JNIEnv *env, jobject o, const char *name) {
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()I"));
}

static void set_str_tag(JNIEnv *env, jobject o, const char *getter, int tag) {
	u8 b[256];
	int n = str_bytes(env, o, getter, b, sizeof b);
	if (n >= 0) tlv_set(tag, b, n);
}

static void set_bcd(int tag, long v, int bytes) {
	u8 b[8];
	for (int i = bytes - 1; i >= 0; i--, v /= 100) b[i] = (u8) ((v % 100 / 10) << 4 | v % 10);
	tlv_set(tag, b, bytes);
}

static long bcd_value(const u8 *b, int n) {
	long v = 0;
	for (int i = 0; i < n; i++) v = v * 100 + (b[i] >> 4) * 10 + (b[i] & 0x0F);
	return v;
}

/* right-aligned copy of a TAC held in up to 6 bytes */
static void tac(JNIEnv *env, jobject app, const char *getter, u8 *out) {
	u8 b[8] = {0};
	int n = str_bytes(env, app, getter, b, 8);
	memset(out, 0, 5);
	if (n > 5) memcpy(out, b + n - 5, 5);
	else if (n > 0) memcpy(out + 5 - n, b, n);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_kernelInit(JNIEnv *env, jobject thiz, jobject p, jobject t) {
	ENTER(env, thiz);
	u8 zero[5] = {0}, un[4];
	ntlv = napp = ncapk = nrevoc = ncand = 0;
	cur = curApp = -1;
	static const struct { const char *g; int tag; } strs[] = {
		{"getMerchName", 0x9F4E}, {"getMerchCateCode", 0x9F15}, {"getMerchId", 0x9F16}, {"getTermId", 0x9F1C},
		{"getCapability", 0x9F33}, {"getExCapability", 0x9F40}, {"getCountryCode", 0x9F1A},
		{"getTransCurrCode", 0x5F2A}, {"getTermIFDSn", 0x9F1E}};
	for (unsigned i = 0; i < sizeof strs / sizeof *strs; i++) set_str_tag(env, p, strs[i].g, strs[i].tag);
	u8 b = (u8) call_byte(env, p, "getTerminalType");
	tlv_set(0x9F35, &b, 1);
	b = (u8) call_byte(env, p, "getTransCurrExp");
	tlv_set(0x5F36, &b, 1);
	b = (u8) call_byte(env, p, "getTransType");
	tlv_set(0x9C, &b, 1);
	set_bcd(0x9F02, call_int(env, t, "getAuthAmnt"), 6);
	set_bcd(0x9F03, call_int(env, t, "getOtherAmnt"), 6);
	set_str_tag(env, t, "getTransDate", 0x9A);
	set_str_tag(env, t, "getTransTime", 0x9F21);
	for (int i = 0; i < 4; i++) un[i] = (u8) rand();
	tlv_set(0x9F37, un, 4);
	tlv_set(0x95, zero, 5);
	tlv_set(0x9B, zero, 2);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addApp(JNIEnv *env, jobject thiz, jobject o) {
	ENTER(env, thiz);
	if (napp >= MAXAPP) { set_status(EMV_ERROR); return; }
	App *a = &apps[napp];
	memset(a, 0, sizeof *a);
	a->aidLen = str_bytes(env, o, "getAID", a->aid, 16);
	if (a->aidLen < 5) { set_status(EMV_ERROR); return; }
	a->selFlag = call_byte(env, o, "getSelFlag");
	a->priority = call_byte(env, o, "getPriority");
	a->floorLimitCheck = call_byte(env, o, "getFloorLimitCheck");
	a->floorLimit = call_int(env, o, "getFloorLimit");
	tac(env, o, "getTACDenial", a->tacDen);
	tac(env, o, "getTACOnline", a->tacOnl);
	tac(env, o, "getTACDefault", a->tacDef);
	u8 v[3] = {0};
	int n = str_bytes(env, o, "getVersion", v, 3);
	if (n > 0) memcpy(a->ver, v + n - (n >= 2 ? 2 : 1), n >= 2 ? 2 : 1);
	str_bytes(env, o, "getAcquierId", a->acq, 6);
	napp++;
	set_status(STATUS_OK);
}

/* EMV CA public key check sum: SHA-1 over RID, key index, modulus and exponent */
static void capk_sum(const Capk *k, u8 *out) {
	u8 buf[5 + 1 + 256 + 3];
	memcpy(buf, k->rid, 5);
	buf[5] = k->index;
	memcpy(buf + 6, k->modul, k->modLen);
	memcpy(buf + 6 + k->modLen, k->exp, k->expLen);
	SHA1(buf, 6 + k->modLen + k->expLen, out);
}

static int read_capk(JNIEnv *env, jobject o, Capk *k) {
	memset(k, 0, sizeof *k);
	k->index = (u8) call_byte(env, o, "getKeyID");
	u8 e[3];
	int n = str_bytes(env, o, "getExponent", e, 3), z = 0;
	while (z < n - 1 && e[z] == 0) z++;
	k->expLen = n - z;
	if (n > 0) memcpy(k->exp, e + z, n - z);
	k->modLen = str_bytes(env, o, "getModul", k->modul, 256);
	return str_bytes(env, o, "getRID", k->rid, 5) == 5 && k->modLen > 0 && n > 0;
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getCapkCheckSum(JNIEnv *env, jobject thiz, jobject o) {
	Capk k;
	u8 sum[20];
	char hex[41];
	if (!read_capk(env, o, &k)) return NULL;
	capk_sum(&k, sum);
	for (int i = 0; i < 20; i++) sprintf(hex + 2 * i, "%02x", sum[i]);
	return (*env)->NewStringUTF(env, hex);
}

/* a zero check sum is taken as "not given"; any other must match */
JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addCapk(JNIEnv *env, jobject thiz, jobject o) {
	ENTER(env, thiz);
	static const u8 zero[20];
	Capk *k = &capks[ncapk];
	u8 sum[20];
	if (ncapk >= 30 || !read_capk(env, o, k) || str_bytes(env, o, "getCheckSum", k->sum, 20) != 20) { set_status(EMV_ERROR); return; }
	capk_sum(k, sum);
	if (memcmp(k->sum, zero, 20) && memcmp(k->sum, sum, 20)) { set_status(EMV_ERROR); return; }
	ncapk++;
	set_status(STATUS_OK);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_addRevoc(JNIEnv *env, jobject thiz, jobject o) {
	ENTER(env, thiz);
	if (nrevoc >= 30 || str_bytes(env, o, "getUCRID", revocs[nrevoc].rid, 5) != 5
			|| str_bytes(env, o, "getUCCertSn", revocs[nrevoc].sn, 3) != 3) { set_status(EMV_ERROR); return; }
	revocs[nrevoc++].index = (u8) call_byte(env, o, "getUCIndex");
	set_status(STATUS_OK);
}

/* ---- mailbox natives (ApduLoop's thread) ---- */
JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_getApduCommand(JNIEnv *env, jobject thiz) {
	u8 c[261];
	int len;
	pthread_mutex_lock(&mu);
	len = pending == 1 && !aborted ? cmdLen : 0;
	if (len) { memcpy(c, cmdBuf, len); pending = 2; }
	pthread_mutex_unlock(&mu);
	if (!len) return NULL;
	jclass cls = (*env)->FindClass(env, "com/symevan/emv/Apdu_Send");
	jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	int lc = len > 5 ? c[4] : 0;
	jbyteArray head = (*env)->NewByteArray(env, 4), data = (*env)->NewByteArray(env, 256);
	(*env)->SetByteArrayRegion(env, head, 0, 4, (jbyte *) c);
	if (lc) (*env)->SetByteArrayRegion(env, data, 0, lc, (jbyte *) c + 5);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, "command", "[B"), head);
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, cls, "dataIn", "[B"), data);
	(*env)->SetShortField(env, o, (*env)->GetFieldID(env, cls, "LC", "S"), (jshort) lc);
	(*env)->SetShortField(env, o, (*env)->GetFieldID(env, cls, "LE", "S"), (jshort) (len == 5 || len > 5 + lc ? 256 : 0));
	return o;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setApduResult(JNIEnv *env, jobject thiz, jobject r) {
	jbyteArray out = call_obj(env, r, "getDataOut", "()[B");
	jclass cls = (*env)->GetObjectClass(env, r);
	int n = (*env)->CallShortMethod(env, r, (*env)->GetMethodID(env, cls, "getLenOut", "()S")) & 0xFFFF;
	u8 sw1 = (u8) call_byte(env, r, "getSWA"), sw2 = (u8) call_byte(env, r, "getSWB");
	pthread_mutex_lock(&mu);
	if (pending == 2) {
		if (n > 512) n = 512;
		if (out && n) (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *) rspBuf);
		rspBuf[n] = sw1;
		rspBuf[n + 1] = sw2;
		rspLen = n + 2;
		ready = 1;
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finishExchangeAPDU(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	aborted = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

/* ---- TLV access ---- */
JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getTLVDataByTag(JNIEnv *env, jobject thiz, jint tag) {
	u8 v[256];
	char hex[513];
	int n = tlv_get(tag, v);
	if (n < 0) return NULL;
	for (int i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", v[i]);
	hex[2 * n] = 0;
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_setTLVData(JNIEnv *env, jobject thiz, jint tag, jstring data) {
	u8 v[256];
	if (!data) return;
	const char *c = (*env)->GetStringUTFChars(env, data, NULL);
	int n = hex2bin(c, v, 256);
	(*env)->ReleaseStringUTFChars(env, data, c);
	if (n >= 0) tlv_set(tag, v, n);
}

/* ---- application selection: the list of AIDs method (EMV Book 1, 12.3.3) ---- */
static int select_df(const u8 *aid, int len, int next, u8 *rsp, int *rlen) {
	u8 c[5 + 16] = {0x00, 0xA4, 0x04, (u8) (next ? 0x02 : 0x00), (u8) len};
	memcpy(c + 5, aid, len);
	return transmit(c, 5 + len, rsp, rlen);
}

/* the object with the given tag inside an FCI (searching templates); value offset or -1 */
static int find(const u8 *p, int n, int want, int *vlen) {
	int tag, off, len, base = 0;
	while (n > 0) {
		if (!ber(p, n, &tag, &off, &len)) return -1;
		if (tag == want) { *vlen = len; return base + off; }
		if (is_constructed(tag)) {
			int r = find(p + off, len, want, vlen);
			if (r >= 0) return base + off + r;
		}
		p += off + len; n -= off + len; base += off + len;
	}
	return -1;
}

static void json_str(char *out, const u8 *v, int n) {
	char *o = out + strlen(out);
	for (int i = 0; i < n; i++) {
		if (v[i] == '"' || v[i] == '\\') *o++ = '\\';
		if (v[i] >= 0x20 && v[i] < 0x7F) *o++ = (char) v[i];
	}
	*o = 0;
}

JNIEXPORT jobject JNICALL Java_com_symevan_emv_EMVHandler_appSelect(JNIEnv *env, jobject thiz, jint slot) {
	ENTER(env, thiz);
	jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
	jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
	jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
	u8 rsp[512];
	int rlen, n;
	jclass hc = (*env)->GetObjectClass(env, thiz);
	pthread_mutex_lock(&mu);
	pending = ready = 0;
	aborted = (*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, hc, "cancelFlag", "Z"));
	pthread_mutex_unlock(&mu);
	ncand = 0;
	cur = -1;
	for (int a = 0; a < napp; a++) {
		for (int next = 0; ; next = 1) {
			int sw = select_df(apps[a].aid, apps[a].aidLen, next, rsp, &rlen);
			if (sw < 0) return list;
			if (sw == 0x6A81 && !next) { set_status(EMV_ERROR); return list; }
			if (sw != 0x9000 && sw != 0x6283) break;
			int o = find(rsp, rlen, 0x84, &n);
			if (o < 0 || n < apps[a].aidLen || n > 16 || memcmp(rsp + o, apps[a].aid, apps[a].aidLen)) break;
			int exact = n == apps[a].aidLen;
			if (sw == 0x9000 && (exact || apps[a].selFlag == 0) && ncand < MAXAPP) {
				Cand *c = &cands[ncand++];
				memcpy(c->aid, rsp + o, n);
				c->aidLen = n;
				c->app = a;
				char json[400];
				int pl, po = find(rsp, rlen, 0x87, &pl);
				int prio = po >= 0 && pl == 1 ? rsp[po] : 0;
				sprintf(json, "{\"priorityExistFlg\":%d,\"priority\":%d,\"appLabel\":\"", po >= 0, prio);
				if ((po = find(rsp, rlen, 0x50, &pl)) >= 0) json_str(json, rsp + po, pl);
				strcat(json, "\",\"appPreName\":\"");
				if ((po = find(rsp, rlen, 0x9F12, &pl)) >= 0) json_str(json, rsp + po, pl);
				strcat(json, "\",\"AID\":\"");
				for (int i = 0; i < n; i++) sprintf(json + strlen(json), "%02x", rsp[o + i]);
				strcat(json, "\"}");
				(*env)->CallBooleanMethod(env, list, add, (*env)->NewStringUTF(env, json));
			}
			if (exact || apps[a].selFlag != 0) break;
		}
	}
	set_status(ncand ? STATUS_OK : EMV_ERROR);
	return list;
}

static void drop(int i) {
	cur = -1;
	if (i < 0 || i >= ncand) return;
	memmove(cands + i, cands + i + 1, (ncand - i - 1) * sizeof *cands);
	ncand--;
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_finalSelect(JNIEnv *env, jobject thiz, jint idx) {
	ENTER(env, thiz);
	u8 rsp[512];
	int rlen, n;
	if (idx < 0 || idx >= ncand) { set_status(EMV_ERROR); return; }
	int sw = select_df(cands[idx].aid, cands[idx].aidLen, 0, rsp, &rlen);
	if (sw < 0) return;
	int o = find(rsp, rlen, 0x84, &n);
	if (sw != 0x9000 || o < 0 || n != cands[idx].aidLen || memcmp(rsp + o, cands[idx].aid, n)) {
		drop(idx);
		set_status(EMV_RESELECT_APP);
		return;
	}
	tlv_parse(rsp, rlen);
	tlv_set(0x4F, cands[idx].aid, n);
	cur = idx;
	set_status(STATUS_OK);
}

/* the terminal data of the selected application */
JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_getFinalApp(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	if (cur < 0) { set_status(EMV_ERROR); return; }
	App *a = &apps[curApp = cands[cur].app];
	u8 fl[4] = {(u8) (a->floorLimit >> 24), (u8) (a->floorLimit >> 16), (u8) (a->floorLimit >> 8), (u8) a->floorLimit};
	tlv_set(0x9F06, a->aid, a->aidLen);
	tlv_set(0x9F09, a->ver, 2);
	tlv_set(0x9F1B, fl, 4);
	tlv_set(0x9F01, a->acq, 6);
	set_status(STATUS_OK);
}

/* ---- data object lists: numeric values are right-aligned, others left-aligned and zero-filled ---- */
static int numeric(int tag) {
	static const int n[] = {0x9F02, 0x9F03, 0x9F1A, 0x5F2A, 0x9A, 0x9C, 0x9F21, 0x5F36, 0x9F41, 0x9F15};
	for (unsigned i = 0; i < sizeof n / sizeof *n; i++) if (n[i] == tag) return 1;
	return 0;
}

static int build_dol(int dolTag, u8 *out) {
	u8 dol[256], v[256];
	int n = tlv_get(dolTag, dol), i = 0, total = 0;
	while (i < n) {
		int tag = dol[i++];
		if ((tag & 0x1F) == 0x1F) do { tag = tag << 8 | dol[i]; } while (dol[i++] & 0x80 && i < n);
		if (i >= n) break;
		int len = dol[i++], vl = tlv_get(tag, v);
		memset(out + total, 0, len);
		if (vl > 0) {
			int c = vl < len ? vl : len;
			if (numeric(tag)) memcpy(out + total + len - c, v + vl - c, c);
			else memcpy(out + total, v, c);
		}
		total += len;
	}
	return total;
}

/* ---- GET PROCESSING OPTIONS and READ RECORD ---- */
JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_getProcessOption(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	u8 c[261] = {0x80, 0xA8, 0x00, 0x00}, rsp[512];
	int n = build_dol(0x9F38, c + 7), rlen, tag, off, len;
	c[4] = (u8) (n + 2);
	c[5] = 0x83;
	c[6] = (u8) n;
	int sw = transmit(c, 7 + n, rsp, &rlen);
	if (sw < 0) return;
	if (sw == 0x6985) { drop(cur); set_status(ICC_RSP_6985); return; }
	if (sw != 0x9000) { set_status(EMV_ERROR); return; }
	if (!ber(rsp, rlen, &tag, &off, &len) || (tag == 0x80 && len < 2)) { drop(cur); set_status(EMV_RSP_ERR); return; }
	if (tag == 0x80) {
		tlv_set(0x82, rsp + off, 2);
		tlv_set(0x94, rsp + off + 2, len - 2);
	} else if (tag != 0x77 || !tlv_parse(rsp, rlen) || tlv_get(0x82, NULL) != 2) {
		drop(cur);
		set_status(EMV_RSP_ERR);
		return;
	}
	set_status(STATUS_OK);
}

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_readAppData(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	u8 afl[256], rsp[512];
	int n = tlv_get(0x94, afl), rlen, tag, off, len;
	if (n <= 0 || n % 4) { set_status(EMV_ERROR); return; }
	for (int i = 0; i < n; i += 4) {
		for (int r = afl[i + 1]; r <= afl[i + 2]; r++) {
			u8 c[5] = {0x00, 0xB2, (u8) r, (u8) (afl[i] | 0x04), 0x00};
			int sw = transmit(c, 5, rsp, &rlen);
			if (sw < 0) return;
			if (sw != 0x9000 || !ber(rsp, rlen, &tag, &off, &len) || tag != 0x70 || !tlv_parse(rsp + off, len)) {
				set_status(EMV_ERROR);
				return;
			}
		}
	}
	if (tlv_get(0x5A, NULL) < 0 || tlv_get(0x5F24, NULL) < 0 || tlv_get(0x8C, NULL) < 0) { set_status(EMV_ERROR); return; }
	set_status(STATUS_OK);
}

/* offline data authentication needs RSA, which the stand-in does not do: it is recorded as not performed */
JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_cardAuth(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	tvr_set(0, 0x80);
	set_status(STATUS_OK);
}

/* ---- processing restrictions, terminal risk management and cardholder verification ---- */
static long date_value(int tag) {
	u8 d[3];
	if (tlv_get(tag, d) != 3) return -1;
	long v = bcd_value(d, 3);
	return v + (v / 10000 < 50 ? 20000000 : 19000000);
}

static long amount(void) {
	u8 a[6] = {0};
	tlv_get(0x9F02, a);
	return bcd_value(a, 6);
}

static void cvm_result(int rule, int cond, int result) {
	u8 r[3] = {(u8) rule, (u8) cond, (u8) result};
	tlv_set(0x9F34, r, 3);
}

/* 9F17 through GET DATA; 3 when the card does not give it, -1 when the exchange was ended */
static int pin_tries(void) {
	u8 c[5] = {0x80, 0xCA, 0x9F, 0x17, 0x00}, rsp[512];
	int rlen, off, len, tag;
	int sw = transmit(c, 5, rsp, &rlen);
	if (sw < 0) return -1;
	if (sw == 0x9000 && ber(rsp, rlen, &tag, &off, &len) && tag == 0x9F17 && len == 1) return rsp[off];
	return 3;
}

/* continues the CVM list after the rule at cvmPos - 1 failed (or from the start); returns the PIN tries */
static int cvm_next(int failed) {
	u8 list[256], cap[3] = {0}, cur5f2a[2], app[2];
	int n = tlv_get(0x8E, list);
	tlv_get(0x9F33, cap);
	if (failed && !(cvmRule & 0x40)) n = 0;
	long x = n >= 8 ? ((long) list[0] << 24 | list[1] << 16 | list[2] << 8 | list[3]) : 0;
	long y = n >= 8 ? ((long) list[4] << 24 | list[5] << 16 | list[6] << 8 | list[7]) : 0;
	int sameCurr = tlv_get(0x5F2A, cur5f2a) == 2 && tlv_get(0x9F42, app) == 2 && !memcmp(cur5f2a, app, 2);
	u8 type = 0;
	tlv_get(0x9C, &type);
	for (; n >= 10 && 8 + 2 * cvmPos + 1 < n; cvmPos++) {
		int rule = list[8 + 2 * cvmPos], cond = list[9 + 2 * cvmPos], m = rule & 0x3F;
		int supported = m == 0x01 ? cap[1] & 0x80 : m == 0x02 ? cap[1] & 0x40 : m == 0x1E ? cap[1] & 0x20
				: m == 0x1F ? cap[1] & 0x08 : m == 0x03 ? (cap[1] & 0xA0) == 0xA0 : m == 0x00;
		int applies = cond == 0x00 || (cond == 0x02 && type == 0x00) || (cond == 0x03 && supported)
				|| (cond == 0x01 && type == 0x01) || (cond == 0x04 && type == 0x01) || (cond == 0x05 && type == 0x09)
				|| (cond >= 0x06 && cond <= 0x09 && sameCurr && (cond == 0x06 ? amount() < x : cond == 0x07 ? amount() > x
				: cond == 0x08 ? amount() < y : amount() > y));
		if (!applies) continue;
		cvmRule = rule;
		cvm_result(rule, cond, 0x01);
		if (!supported) {
			if (m >= 0x01 && m <= 0x05) tvr_set(2, 0x10);
		} else if (m == 0x1F) {
			cvm_result(rule, cond, 0x02);
			cvmPos++;
			set_status(STATUS_OK);
			return 0;
		} else if (m == 0x1E) {
			cvm_result(rule, cond, 0x00);
			cvmPos++;
			set_status(STATUS_OK);
			return 0;
		} else if (m == 0x02) {
			cvmPos++;
			set_status(EMV_CVM_ONLINE_PIN);
			return 0;
		} else if (m == 0x01 || m == 0x03) {
			int tries = pin_tries();
			if (tries < 0) return 0;
			if (tries > 0) {
				cvmPos++;
				set_status(EMV_CVM_OFF_PLAIN_PIN);
				return tries;
			}
			tvr_set(2, 0x20);
		}
		if (!(rule & 0x40)) break;
	}
	tvr_set(2, 0x80);
	cvm_result(0x3F, 0x00, 0x01);
	set_status(STATUS_OK);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_transProcess(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	u8 v1[2], v2[2], aip[2] = {0};
	long today = date_value(0x9A), exp = date_value(0x5F24), eff = date_value(0x5F25);
	if (tlv_get(0x9F08, v1) == 2 && tlv_get(0x9F09, v2) == 2 && memcmp(v1, v2, 2)) tvr_set(1, 0x80);
	if (exp >= 0 && today > exp) tvr_set(1, 0x40);
	if (eff >= 0 && today < eff) tvr_set(1, 0x20);
	if (curApp >= 0 && apps[curApp].floorLimitCheck && amount() >= apps[curApp].floorLimit) tvr_set(3, 0x80);
	tsi_set(0x08);
	tlv_get(0x82, aip);
	cvmPos = 0;
	cvmRule = 0;
	if (!(aip[0] & 0x10)) {
		cvm_result(0x3F, 0x00, 0x00);
		set_status(STATUS_OK);
		return 0;
	}
	tsi_set(0x40);
	if (tlv_get(0x8E, NULL) < 10) {
		tvr_set(0, 0x20);
		cvm_result(0x3F, 0x00, 0x00);
		set_status(STATUS_OK);
		return 0;
	}
	return cvm_next(0);
}

/* an empty PIN means the PIN was not entered; an enciphered offline PIN needs RSA, which the stand-in lacks */
JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_pinVerify(JNIEnv *env, jobject thiz, jint type, jstring jpin) {
	ENTER(env, thiz);
	char pin[16] = "";
	if (jpin) {
		const char *c = (*env)->GetStringUTFChars(env, jpin, NULL);
		strncpy(pin, c, 15);
		(*env)->ReleaseStringUTFChars(env, jpin, c);
	}
	int len = (int) strlen(pin);
	u8 r[3];
	tlv_get(0x9F34, r);
	if (len < 4 || len > 12) {
		tvr_set(2, 0x08);
		cvm_next(1);
		return;
	}
	if (type == EMV_CVM_ONLINE_PIN) {
		tvr_set(2, 0x04);
		cvm_result(r[0], r[1], 0x00);
		set_status(STATUS_OK);
		return;
	}
	if (type != EMV_CVM_OFF_PLAIN_PIN) {
		cvm_next(1);
		return;
	}
	u8 c[13] = {0x00, 0x20, 0x00, 0x80, 0x08, (u8) (0x20 | len)}, rsp[512];
	memset(c + 6, 0xFF, 7);
	for (int i = 0; i < len; i++) c[6 + i / 2] = (u8) (i % 2 ? (c[6 + i / 2] & 0xF0) | (pin[i] - '0') : ((pin[i] - '0') << 4) | 0x0F);
	int rlen, sw = transmit(c, 13, rsp, &rlen);
	if (sw < 0) {
		/* a cancelled run ends PIN entry; after a time-out ApduLoop has set the status */
		if ((*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "cancelFlag", "Z")))
			set_status(EMV_USER_CANCEL);
		return;
	}
	if (sw == 0x9000) {
		cvm_result(r[0], r[1], (r[0] & 0x3F) == 0x03 ? 0x00 : 0x02);
		set_status(STATUS_OK);
	} else if ((sw & 0xFFF0) == 0x63C0 && (sw & 0x0F) > 0) {
		set_status(EMV_CVM_OFF_PLAIN_PIN);
	} else {
		tvr_set(2, 0x20);
		cvm_next(1);
	}
}

/* ---- terminal action analysis and GENERATE AC ---- */
static void iac(int tag, u8 *out, u8 dflt) {
	if (tlv_get(tag, out) != 5) memset(out, dflt, 5);
}

static int tvr_hits(const u8 *tac, int tag, u8 dflt) {
	u8 tvr[5] = {0}, i[5];
	tlv_get(0x95, tvr);
	iac(tag, i, dflt);
	for (int k = 0; k < 5; k++) if (tvr[k] & (tac[k] | i[k])) return 1;
	return 0;
}

/* GENERATE AC with the given reference control (0x00 AAC, 0x40 TC, 0x80 ARQC); the cryptogram type returned, or -1 */
static int generate_ac(int p1, int dolTag) {
	u8 c[261] = {0x80, 0xAE, (u8) p1, 0x00}, rsp[512];
	int n = build_dol(dolTag, c + 5), rlen, tag, off, len;
	c[4] = (u8) n;
	int sw = transmit(c, 5 + n, rsp, &rlen);
	if (sw < 0) return -2;
	if (sw != 0x9000 || !ber(rsp, rlen, &tag, &off, &len)) return -1;
	if (tag == 0x80) {
		if (len < 11) return -1;
		tlv_set(0x9F27, rsp + off, 1);
		tlv_set(0x9F36, rsp + off + 1, 2);
		tlv_set(0x9F26, rsp + off + 3, 8);
		if (len > 11) tlv_set(0x9F10, rsp + off + 11, len - 11);
	} else if (tag != 0x77 || !tlv_parse(rsp, rlen)) {
		return -1;
	}
	u8 cid;
	if (tlv_get(0x9F27, &cid) != 1) return -1;
	int t = cid & 0xC0;
	return t == 0xC0 || (t ? (t == 0x40 ? 2 : 1) : 0) > (p1 ? (p1 == 0x40 ? 2 : 1) : 0) ? -1 : t;
}

JNIEXPORT jint JNICALL Java_com_symevan_emv_EMVHandler_actionAnalyse(JNIEnv *env, jobject thiz) {
	ENTER(env, thiz);
	App *a = &apps[curApp < 0 ? 0 : curApp];
	u8 tt = 0;
	tlv_get(0x9F35, &tt);
	int online = (tt & 0x0F) == 1 || (tt & 0x0F) == 2 || (tt & 0x0F) == 4 || (tt & 0x0F) == 5;
	int p1 = tvr_hits(a->tacDen, 0x9F0E, 0x00) ? 0x00
			: online ? (tvr_hits(a->tacOnl, 0x9F0F, 0xFF) ? 0x80 : 0x40)
			: (tvr_hits(a->tacDef, 0x9F0D, 0xFF) ? 0x00 : 0x40);
	int t = generate_ac(p1, 0x8C);
	tsi_set(0x20);
	if (t == -2) return EMV_ERROR;
	if (t < 0) { set_status(EMV_ERROR); return EMV_ERROR; }
	if (t == 0x00) { set_status(EMV_DENIAL); return EMV_AC_AAC; }
	set_status(STATUS_OK);
	return t == 0x40 ? EMV_AC_TC : EMV_AC_ARQC;
}

/* runs the issuer scripts of one template tag (0x71 before, 0x72 after the second GENERATE AC) */
static void run_scripts(const u8 *s, int n, int which, u8 *results, int *nres) {
	int tag, off, len;
	while (n > 0 && ber(s, n, &tag, &off, &len)) {
		if (tag == which) {
			const u8 *p = s + off;
			int m = len, t2, o2, l2, seq = 0, result = 0x20;
			u8 id[4] = {0};
			while (m > 0 && ber(p, m, &t2, &o2, &l2)) {
				if (t2 == 0x9F18 && l2 == 4) memcpy(id, p + o2, 4);
				if (t2 == 0x86 && result == 0x20) {
					u8 rsp[512];
					int rlen, sw = transmit(p + o2, l2, rsp, &rlen);
					seq++;
					if (sw < 0 || ((sw >> 8) != 0x90 && (sw >> 8) != 0x62 && (sw >> 8) != 0x63)) {
						result = 0x10 | (seq < 15 ? seq : 15);
						tvr_set(4, which == 0x71 ? 0x20 : 0x10);
					}
				}
				p += o2 + l2; m -= o2 + l2;
			}
			if (*nres < 250) {
				results[(*nres)++] = (u8) result;
				memcpy(results + *nres, id, 4);
				*nres += 4;
			}
			tsi_set(0x04);
		}
		s += off + len; n -= off + len;
	}
}

static u8 scriptRes[256];
static int nScriptRes;

JNIEXPORT void JNICALL Java_com_symevan_emv_EMVHandler_onlineDataProcess(JNIEnv *env, jobject thiz, jstring jscript, jint acType, jint result) {
	ENTER(env, thiz);
	u8 script[512], aip[2] = {0}, iad[16];
	int sn = 0, n;
	if (jscript) {
		const char *c = (*env)->GetStringUTFChars(env, jscript, NULL);
		sn = hex2bin(c, script, sizeof script);
		(*env)->ReleaseStringUTFChars(env, jscript, c);
		if (sn < 0) sn = 0;
	}
	nScriptRes = 0;
	tlv_get(0x82, aip);
	int p1;
	if (result == ONLINE_APPROVE || result == ONLINE_DENIAL) {
		if ((aip[0] & 0x04) && (n = tlv_get(0x91, iad)) > 0) {
			u8 c[5 + 16] = {0x00, 0x82, 0x00, 0x00, (u8) n}, rsp[512];
			int rlen;
			memcpy(c + 5, iad, n);
			if (transmit(c, 5 + n, rsp, &rlen) != 0x9000) tvr_set(4, 0x40);
			tsi_set(0x10);
		}
		p1 = result == ONLINE_APPROVE ? 0x40 : 0x00;
	} else {
		p1 = tvr_hits(apps[curApp < 0 ? 0 : curApp].tacDef, 0x9F0D, 0xFF) ? 0x00 : 0x40;
		u8 arc[2] = {p1 ? 'Y' : 'Z', '3'};
		tlv_set(0x8A, arc, 2);
	}
	run_scripts(script, sn, 0x71, scriptRes, &nScriptRes);
	int t = generate_ac(p1, 0x8D);
	run_scripts(script, sn, 0x72, scriptRes, &nScriptRes);
	if (t != -2) set_status(t < 0 ? EMV_ERROR : t == 0x40 ? STATUS_OK : EMV_DENIAL);
}

JNIEXPORT jstring JNICALL Java_com_symevan_emv_EMVHandler_getScriptResult(JNIEnv *env, jobject thiz) {
	char hex[513];
	if (!nScriptRes) return NULL;
	for (int i = 0; i < nScriptRes; i++) sprintf(hex + 2 * i, "%02x", scriptRes[i]);
	return (*env)->NewStringUTF(env, hex);
}
