/* Stand-in for the native licence library rdnidlic (rd.nalib.z): it accepts no licence and no key. */
#include <jni.h>

/* z.a(sec_key, lic_key): licence check; -1 = refused. */
JNIEXPORT jint JNICALL Java_rd_nalib_z_a(JNIEnv *env, jclass cls, jstring secKey, jstring licKey)
{
	(void) env; (void) cls; (void) secKey; (void) licKey;
	return -1;
}

/* z.b(sec_key, a): licence field; null = refused. */
JNIEXPORT jstring JNICALL Java_rd_nalib_z_b(JNIEnv *env, jclass cls, jstring secKey, jint a)
{
	(void) env; (void) cls; (void) secKey; (void) a;
	return NULL;
}
