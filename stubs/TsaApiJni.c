/*
 * Stand-in for the native library libTsaApiJni, which cannot be had: the JNI calls of
 * com.ixsarex.Function, doing the RFC 3161 work with OpenSSL 3's libcrypto
 * (as ../shared/tsa-stand-in.md specifies). The build compiles it into target/libTsaApiJni.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/http.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/ts.h>
#include <openssl/x509v3.h>

/* GlobalData.STF_TS_* */
#define STF_TS_OK 0
#define STF_TS_MALFORMAT (0x04000000 + 4)
#define STF_TS_INVALID_SIGNATURE (0x04000000 + 6)
#define STF_TS_INVALID_ALG (0x04000000 + 7)
#define STF_TS_INVALID_DATAFORMAT (0x04000000 + 9)

/* a copy of a[off, off + len) with a 0 after it; NULL when a is null or len is 0 (not given) */
static unsigned char *get(JNIEnv *e, jbyteArray a, jint off, jint len)
{
	unsigned char *p;
	if (a == NULL || len <= 0 || (p = malloc(len + 1)) == NULL)
		return NULL;
	(*e)->GetByteArrayRegion(e, a, off, len, (jbyte *)p);
	if ((*e)->ExceptionCheck(e)) {
		free(p);
		return NULL;
	}
	p[len] = 0;
	return p;
}

static unsigned char *get_all(JNIEnv *e, jbyteArray a)
{
	return get(e, a, 0, a ? (*e)->GetArrayLength(e, a) : 0);
}

static jbyteArray put(JNIEnv *e, const void *p, int n)
{
	jbyteArray a;
	if (p == NULL || n < 0 || (a = (*e)->NewByteArray(e, n)) == NULL)
		return NULL;
	(*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)p);
	return a;
}

/* the DER that an i2d call allocated, which it frees; NULL when nothing was written */
static jbyteArray put_der(JNIEnv *e, unsigned char *der, int n)
{
	jbyteArray a = n > 0 ? put(e, der, n) : NULL;
	OPENSSL_free(der);
	return a;
}

/* what was written to a memory BIO, which it frees; NULL when nothing was written */
static jbyteArray put_bio(JNIEnv *e, BIO *b)
{
	char *p;
	long n = b ? BIO_get_mem_data(b, &p) : 0;
	jbyteArray a = n > 0 ? put(e, p, n) : NULL;
	BIO_free(b);
	return a;
}

/* the digest of a GlobalData algorithm id, fetched in the context h; NULL for an unknown id */
static EVP_MD *digest_of(jlong h, jint id)
{
	const char *name = NULL;
	switch (id) {
	case 0x210: name = "MD5"; break;
	case 0x220: case 0x22: name = "SHA1"; break;
	case 0x250: case 0x23: name = "SHA256"; break;
	case 0x260: name = "SHA384"; break;
	case 0x270: case 0x25: name = "SHA512"; break;
	case 0x21: case 0x26: name = "SM3"; break;
	}
	return name ? EVP_MD_fetch((OSSL_LIB_CTX *)(intptr_t)h, name, NULL) : NULL;
}

/* the DER token a[0, len) and its TSTInfo; NULL when either does not parse */
static PKCS7 *token(JNIEnv *e, jbyteArray a, jint len, TS_TST_INFO **tst)
{
	unsigned char *buf = get(e, a, 0, len);
	const unsigned char *p = buf;
	PKCS7 *p7 = buf ? d2i_PKCS7(NULL, &p, len) : NULL;
	free(buf);
	if (p7 != NULL && (*tst = PKCS7_to_TS_TST_INFO(p7)) == NULL) {
		PKCS7_free(p7);
		p7 = NULL;
	}
	return p7;
}

/* the certificates in p[0, n): DER ones one after another, then PEM ones */
static STACK_OF(X509) *certs(const unsigned char *p, long n)
{
	STACK_OF(X509) *sk = sk_X509_new_null();
	const unsigned char *end = p ? p + n : NULL;
	X509 *x;
	BIO *b;
	while (p != NULL && p < end && *p == 0x30 && (x = d2i_X509(NULL, &p, end - p)) != NULL)
		sk_X509_push(sk, x);
	if (p != NULL && p < end && (b = BIO_new_mem_buf(p, end - p)) != NULL) {
		while ((x = PEM_read_bio_X509(b, NULL, NULL, NULL)) != NULL)
			sk_X509_push(sk, x);
		BIO_free(b);
	}
	return sk;
}

JNIEXPORT jlong JNICALL Java_com_ixsarex_Function_InitEnvironment(JNIEnv *e, jobject o)
{
	return (jlong)(intptr_t)OSSL_LIB_CTX_new();
}

JNIEXPORT jint JNICALL Java_com_ixsarex_Function_ClearEnvironment(JNIEnv *e, jobject o, jlong h)
{
	OSSL_LIB_CTX_free((OSSL_LIB_CTX *)(intptr_t)h);
	return STF_TS_OK;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_CreateTSRequest(JNIEnv *e, jobject o, jlong h,
		jbyteArray InData, jint InLen, jint hashAlgId, jbyteArray policy, jint nonce)
{
	unsigned char *data = get(e, InData, 0, InLen), *text = get_all(e, policy), md[EVP_MAX_MD_SIZE], *der = NULL;
	unsigned int n;
	int len = 0;
	EVP_MD *alg = digest_of(h, hashAlgId);
	ASN1_OBJECT *pol = text ? OBJ_txt2obj((char *)text, 1) : NULL;
	ASN1_INTEGER *no = ASN1_INTEGER_new();
	X509_ALGOR *a = X509_ALGOR_new();
	TS_MSG_IMPRINT *mi = TS_MSG_IMPRINT_new();
	TS_REQ *r = TS_REQ_new();
	if (alg && (!text || pol) && no && a && mi && r
			&& EVP_Digest(data ? data : md, data ? InLen : 0, md, &n, alg, NULL)
			&& X509_ALGOR_set0(a, OBJ_nid2obj(EVP_MD_get_type(alg)), V_ASN1_NULL, NULL)
			&& TS_MSG_IMPRINT_set_algo(mi, a) && TS_MSG_IMPRINT_set_msg(mi, md, n)
			&& TS_REQ_set_version(r, 1) && TS_REQ_set_msg_imprint(r, mi)
			&& (!pol || TS_REQ_set_policy_id(r, pol))
			&& (nonce == 0 || (ASN1_INTEGER_set(no, nonce) && TS_REQ_set_nonce(r, no)))
			&& TS_REQ_set_cert_req(r, 1))
		len = i2d_TS_REQ(r, &der);
	TS_REQ_free(r);
	TS_MSG_IMPRINT_free(mi);
	X509_ALGOR_free(a);
	ASN1_INTEGER_free(no);
	ASN1_OBJECT_free(pol);
	EVP_MD_free(alg);
	free(text);
	free(data);
	return put_der(e, der, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_TS_1Send_1Receive_1buf_1Standard_1to(JNIEnv *e, jobject o,
		jbyteArray ip, jint Port, jbyteArray Sendbuf, jint Sendbuflen, jint Timeout)
{
	char *host = (char *)get_all(e, ip), port[16];
	unsigned char *req = get(e, Sendbuf, 0, Sendbuflen);
	BIO *body = req ? BIO_new_mem_buf(req, Sendbuflen) : NULL, *resp = NULL;
	snprintf(port, sizeof port, "%d", Port);
	/* HTTP/1.0 POST, the DER reply read whole; the proxy "" keeps any proxy of the environment out */
	if (host && body)
		resp = OSSL_HTTP_transfer(NULL, host, port, "/", 0, "", NULL, NULL, NULL, NULL, NULL, 0, NULL,
				"application/timestamp-query", body, NULL, 1, 0, Timeout, 0);
	BIO_free(body);
	free(req);
	free(host);
	return put_bio(e, resp);
}

/* a new serial number for each stamp: 64 random bits */
static ASN1_INTEGER *serial(TS_RESP_CTX *c, void *data)
{
	BIGNUM *b = BN_new();
	ASN1_INTEGER *s = NULL;
	if (b && BN_rand(b, 64, BN_RAND_TOP_ANY, BN_RAND_BOTTOM_ANY))
		s = BN_to_ASN1_INTEGER(b, NULL);
	BN_free(b);
	return s;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_addstamp(JNIEnv *e, jobject o, jbyteArray reqinfo, jint reqlen,
		jbyteArray respinfo, jint resplen, jint signflag, jbyteArray pfxCert, jint certlen, jint pwdlen, jint pwdflag)
{
	unsigned char *req = get(e, reqinfo, 0, reqlen), *pfx = get(e, pfxCert, 0, certlen), *der = NULL;
	char *pwd = (char *)get(e, pfxCert, certlen, pwdlen);
	const unsigned char *p = pfx;
	PKCS12 *p12 = pfx ? d2i_PKCS12(NULL, &p, certlen) : NULL;
	EVP_PKEY *key = NULL;
	X509 *cert = NULL;
	STACK_OF(X509) *ca = NULL;
	ASN1_OBJECT *def = OBJ_txt2obj("1.2.3.4.1", 1);
	TS_RESP_CTX *c = NULL;
	TS_REQ *parsed;
	TS_RESP *r = NULL;
	BIO *in = BIO_new_mem_buf(req ? req : (unsigned char *)"", req ? reqlen : 0);
	int len = 0;
	if (p12 && PKCS12_parse(p12, pwd ? pwd : "", &key, &cert, &ca) && (c = TS_RESP_CTX_new()) != NULL
			&& TS_RESP_CTX_set_signer_cert(c, cert) && TS_RESP_CTX_set_signer_key(c, key)
			&& TS_RESP_CTX_set_signer_digest(c, signflag & 0x100 ? EVP_sm3() : EVP_sha256())
			&& (ca == NULL || TS_RESP_CTX_set_certs(c, ca)) && TS_RESP_CTX_set_def_policy(c, def)
			&& TS_RESP_CTX_add_md(c, EVP_md5()) && TS_RESP_CTX_add_md(c, EVP_sha1())
			&& TS_RESP_CTX_add_md(c, EVP_sha256()) && TS_RESP_CTX_add_md(c, EVP_sha384())
			&& TS_RESP_CTX_add_md(c, EVP_sha512()) && TS_RESP_CTX_add_md(c, EVP_sm3())
			&& TS_RESP_CTX_set_accuracy(c, 1, 0, 0)) {
		/* the request's own policy is accepted too */
		p = req;
		if (req && (parsed = d2i_TS_REQ(NULL, &p, reqlen)) != NULL) {
			if (TS_REQ_get_policy_id(parsed))
				TS_RESP_CTX_add_policy(c, TS_REQ_get_policy_id(parsed));
			TS_REQ_free(parsed);
		}
		TS_RESP_CTX_add_flags(c, TS_TSA_NAME);
		TS_RESP_CTX_set_serial_cb(c, serial, NULL);
		if ((r = TS_RESP_create_response(c, in)) != NULL)
			len = i2d_TS_RESP(r, &der);
	}
	TS_RESP_free(r);
	TS_RESP_CTX_free(c);
	BIO_free(in);
	ASN1_OBJECT_free(def);
	sk_X509_pop_free(ca, X509_free);
	X509_free(cert);
	EVP_PKEY_free(key);
	PKCS12_free(p12);
	free(pwd);
	free(pfx);
	free(req);
	return put_der(e, der, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_Crypt_1DecodeTimeStampResp(JNIEnv *e, jobject o,
		jbyteArray tsToken, jint lenToken)
{
	unsigned char *buf = get(e, tsToken, 0, lenToken), *der = NULL;
	const unsigned char *p = buf;
	TS_RESP *r = buf ? d2i_TS_RESP(NULL, &p, lenToken) : NULL;
	int len = 0;
	/* granted (0) or grantedWithMods (1) */
	if (r && (unsigned long)ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(r))) <= 1
			&& TS_RESP_get_token(r))
		len = i2d_PKCS7(TS_RESP_get_token(r), &der);
	TS_RESP_free(r);
	free(buf);
	return put_der(e, der, len);
}

/* whether the token's signature verifies, its signer chaining up to caCertChain and, with a CRL, not revoked */
static int signature_verifies(PKCS7 *p7, const unsigned char *sign, long nsign, const unsigned char *ca, long nca,
		const unsigned char *crl, long ncrl)
{
	TS_VERIFY_CTX *v = TS_VERIFY_CTX_new();
	X509_STORE *store = X509_STORE_new();
	STACK_OF(X509) *chain = certs(ca, nca);
	X509_CRL *list = NULL;
	BIO *b;
	int i, ok;
	for (i = 0; i < sk_X509_num(chain); i++)
		X509_STORE_add_cert(store, sk_X509_value(chain, i));
	if (crl) {
		if (*crl == 0x30)
			list = d2i_X509_CRL(NULL, &crl, ncrl);
		else if ((b = BIO_new_mem_buf(crl, ncrl)) != NULL) {
			list = PEM_read_bio_X509_CRL(b, NULL, NULL, NULL);
			BIO_free(b);
		}
		X509_STORE_add_crl(store, list);
		X509_STORE_set_flags(store, X509_V_FLAG_CRL_CHECK);
	}
	TS_VERIFY_CTX_set_flags(v, TS_VFY_SIGNATURE);
	TS_VERIFY_CTX_set_store(v, store);
	TS_VERIFY_CTX_set_certs(v, certs(sign, nsign));
	ok = TS_RESP_verify_token(v, p7) == 1;
	TS_VERIFY_CTX_free(v);
	X509_CRL_free(list);
	sk_X509_pop_free(chain, X509_free);
	return ok;
}

static jint verify(JNIEnv *e, jlong h, jbyteArray Data, jint ndata, jint type, jint algid, jbyteArray tsToken,
		jint lenToken, jbyteArray signCert, jint lenCert, jbyteArray caCertChain, jint lenCaCertChain,
		jbyteArray crl, jint lenCrl)
{
	TS_TST_INFO *tst = NULL;
	PKCS7 *p7 = token(e, tsToken, lenToken, &tst);
	EVP_MD *md = digest_of(h, algid);
	unsigned char *data = get(e, Data, 0, ndata), *sign = get(e, signCert, 0, lenCert),
			*ca = get(e, caCertChain, 0, lenCaCertChain), *list = get(e, crl, 0, lenCrl), dg[EVP_MAX_MD_SIZE];
	const unsigned char *d = data ? data : dg;
	unsigned int n = data ? ndata : 0;
	const ASN1_OBJECT *imprint_alg = NULL;
	TS_MSG_IMPRINT *mi = p7 ? TS_TST_INFO_get_msg_imprint(tst) : NULL;
	ASN1_OCTET_STRING *imprint;
	jint rc;
	if (p7 == NULL)
		rc = STF_TS_MALFORMAT;
	else if (X509_ALGOR_get0(&imprint_alg, NULL, NULL, TS_MSG_IMPRINT_get_algo(mi)),
			md == NULL || EVP_MD_get_type(md) != OBJ_obj2nid(imprint_alg))
		rc = STF_TS_INVALID_ALG;
	else {
		/* type 0: Data is the original, else it is already its digest */
		if (type == 0 && EVP_Digest(d, n, dg, &n, md, NULL))
			d = dg;
		imprint = TS_MSG_IMPRINT_get_msg(mi);
		if ((int)n != ASN1_STRING_length(imprint) || memcmp(d, ASN1_STRING_get0_data(imprint), n) != 0)
			rc = STF_TS_INVALID_DATAFORMAT;
		else if (!signature_verifies(p7, sign, lenCert, ca, lenCaCertChain, list, lenCrl))
			rc = STF_TS_INVALID_SIGNATURE;
		else
			rc = STF_TS_OK;
	}
	free(list);
	free(ca);
	free(sign);
	free(data);
	EVP_MD_free(md);
	TS_TST_INFO_free(tst);
	PKCS7_free(p7);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_ixsarex_Function_VerifyTSValidity(JNIEnv *e, jobject o, jlong h, jbyteArray Data,
		jint ndata, jint type, jint algid, jbyteArray tsToken, jint lenToken, jbyteArray signCert, jint lenCert,
		jbyteArray caCertChain, jint lenCaCertChain)
{
	return verify(e, h, Data, ndata, type, algid, tsToken, lenToken, signCert, lenCert, caCertChain,
			lenCaCertChain, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_ixsarex_Function_VerifyTSValidityHaveData(JNIEnv *e, jobject o, jlong h,
		jbyteArray Data, jint ndata, jbyteArray tsToken, jint lenToken, jint type, jint algid, jbyteArray signCert,
		jint lenCert, jbyteArray caCertChain, jint lenCaCertChain, jbyteArray crl, jint lenCrl)
{
	return verify(e, h, Data, ndata, type, algid, tsToken, lenToken, signCert, lenCert, caCertChain,
			lenCaCertChain, crl, lenCrl);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_GetTSInfo(JNIEnv *e, jobject o, jlong h, jbyteArray tsToken,
		jint lenToken)
{
	TS_TST_INFO *tst = NULL;
	PKCS7 *p7 = token(e, tsToken, lenToken, &tst);
	BIO *b = BIO_new(BIO_s_mem());
	if (p7 && b)
		TS_TST_INFO_print_bio(b, tst);
	TS_TST_INFO_free(tst);
	PKCS7_free(p7);
	return put_bio(e, b);
}

/* writes the text of a field of x's subject */
static void subject_field(BIO *b, X509 *x, int nid)
{
	int i = x ? X509_NAME_get_index_by_NID(X509_get_subject_name(x), nid, -1) : -1;
	ASN1_STRING *s = i < 0 ? NULL : X509_NAME_ENTRY_get_data(X509_NAME_get_entry(X509_get_subject_name(x), i));
	if (s)
		BIO_write(b, ASN1_STRING_get0_data(s), ASN1_STRING_length(s));
}

static void oid_text(BIO *b, const ASN1_OBJECT *oid)
{
	char t[128];
	if (oid && OBJ_obj2txt(t, sizeof t, oid, 1) > 0)
		BIO_puts(b, t);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixsarex_Function_GetTSDetail(JNIEnv *e, jobject o, jlong h, jbyteArray tsToken,
		jint lenToken, jint tsfield)
{
	TS_TST_INFO *tst = NULL;
	PKCS7 *p7 = token(e, tsToken, lenToken, &tst);
	STACK_OF(X509) *signers = p7 ? PKCS7_get0_signers(p7, NULL, 0) : NULL;
	X509 *signer = sk_X509_value(signers, 0);
	PKCS7_SIGNER_INFO *si = p7 ? sk_PKCS7_SIGNER_INFO_value(PKCS7_get_signer_info(p7), 0) : NULL;
	X509_ALGOR *dig = NULL;
	const ASN1_STRING *s = NULL;
	const ASN1_INTEGER *sec;
	BIGNUM *bn;
	char *t;
	int i;
	BIO *b = BIO_new(BIO_s_mem());
	if (p7 && b)
		switch (tsfield) {
		case 1: s = TS_TST_INFO_get_time(tst); break;
		case 2: subject_field(b, signer, NID_commonName); break;
		case 3: s = TS_MSG_IMPRINT_get_msg(TS_TST_INFO_get_msg_imprint(tst)); break;
		case 4: if (signer) i2d_X509_bio(b, signer); break;
		case 5:
			for (i = 0; i < sk_X509_num(p7->d.sign->cert); i++)
				i2d_X509_bio(b, sk_X509_value(p7->d.sign->cert, i));
			break;
		case 6: if (TS_TST_INFO_get_tsa(tst)) GENERAL_NAME_print(b, TS_TST_INFO_get_tsa(tst)); break;
		case 7:
			if (TS_TST_INFO_get_accuracy(tst) && (sec = TS_ACCURACY_get_seconds(TS_TST_INFO_get_accuracy(tst))))
				BIO_printf(b, "%ld", ASN1_INTEGER_get(sec));
			break;
		case 8: oid_text(b, p7->type); break;
		case 9: subject_field(b, signer, NID_countryName); break;
		case 10: subject_field(b, signer, NID_organizationName); break;
		case 11: subject_field(b, signer, NID_localityName); break;
		case 12: subject_field(b, signer, NID_pkcs9_emailAddress); break;
		case 13:
			if ((bn = ASN1_INTEGER_to_BN(TS_TST_INFO_get_serial(tst), NULL)) && (t = BN_bn2hex(bn))) {
				BIO_puts(b, t);
				OPENSSL_free(t);
			}
			BN_free(bn);
			break;
		case 14:
			if (si)
				PKCS7_SIGNER_INFO_get0_algs(si, NULL, &dig, NULL);
			if (dig)
				oid_text(b, dig->algorithm);
			break;
		case 15: oid_text(b, TS_TST_INFO_get_policy_id(tst)); break;
		}
	if (s)
		BIO_write(b, ASN1_STRING_get0_data(s), ASN1_STRING_length(s));
	sk_X509_free(signers);
	TS_TST_INFO_free(tst);
	PKCS7_free(p7);
	return put_bio(e, b);
}
