package com.example.hncamobilecert.param;

/**
 * Numeric codes for the certificate library, 1 to 15 with no gaps. Each constant states its own
 * number, so reordering constants does not change any code.
 */
public enum Parameter {
	/**
	 * 申请证书
	 */
	NewCert(1),
	/// <summary>
	/// The content of CertInfoType: Country
	/// </summary>
	CertInfoType_country(2),
	/// <summary>
	/// The content of CertInfoType: Validity begin datetime
	/// </summary>
	CertInfoType_from(3),
	/// <summary>
	/// The content of CertInfoType: Certificate hash item
	/// </summary>
	CertInfoType_hashAlg(4),
	/// <summary>
	/// The content of CertInfoType: Issuer name
	/// </summary>
	CertInfoType_issuer(5),
	/// <summary>
	/// The content of CertInfoType: Public key
	/// </summary>
	CertInfoType_pubKey(6),
	/// <summary>
	/// The content of CertInfoType: Serial number
	/// </summary>
	CertInfoType_seriealNum(7),
	/// <summary>
	/// The content of CertInfoType: Signature algorithm
	/// </summary>
	CertInfoType_signAlg(8),
	/// <summary>
	/// The content of CertInfoType:  Validity end datetime
	/// </summary>
	CertInfoType_to(9),
	/// <summary>
	/// The content of CertInfoType: Version
	/// </summary>
	CertInfoType_version(10),
	/// <summary>
	/// The content of CertInfoType: User name in the certificate
	/// </summary>
	CertInfoType_user(11),
	/// <summary>
	/// The content of CertInfoType: Encryption certificate
	/// </summary>
	CertType_encCert(12),
	/// <summary>
	/// The content of CertInfoType: Signature certificate
	/// </summary>
	CertType_signCert(13),
	/// <summary>
	/// The content of CertInfoType: Private key
	/// </summary>
	CertType_encPrivate(14),
	/// <summary>
	/// The content of CertInfoType: All of the content  above
	/// </summary>
	CertInfoType_all(15);
	private int value;

	Parameter(int originalValue) {
		value = originalValue;
	}

	/**
	 * GetValue and GetIntger return the same field, so callers get the same code whichever name
	 * they use.
	 */
	public int GetValue() {
		return value;
	}

	public int GetIntger() {
		return value;
	}
}
