/*
 * Builds identity XML signed in place with a key and certificate from a test keystore, then reads
 * it back as an Identity through JAXB. The cache tests use the trusted and stranger keystores with
 * one shared password to make identities that should pass or fail signature checks.
 */
package org.jalvivik.tools.crypto

import java.io.{FileInputStream, StringWriter}
import java.security.{KeyStore, PrivateKey}
import java.security.cert.X509Certificate
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.apache.xml.security.Init
import org.apache.xml.security.algorithms.MessageDigestAlgorithm
import org.apache.xml.security.c14n.Canonicalizer
import org.apache.xml.security.signature.XMLSignature
import org.apache.xml.security.transforms.Transforms
import org.jalvivik.tools.JAXBUtils
import org.jalvivik.tools.crypto.signature.Identity

/** Test keys, and identities signed with them as a user signs one. */
object TestKeys {
  val TrustedKeystore = "src/test/resources/test-node.p12"
  val StrangerKeystore = "src/test/resources/stranger.p12"
  /**
   * One password opens both keystores and the private keys in them.
   */
  val Password = "changeit"

  /** An identity XML with an enveloped signature by the key under `alias` in `keystoreFile`. */
  def signedIdentityXML(username: String, keystoreFile: String, alias: String): String = {
    // The Apache XML Security library must be initialised before XMLSignature and Transforms are
    // built.
    Init.init()
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    val in = new FileInputStream(keystoreFile)
    // finally closes the stream even when loading fails.
    try keyStore.load(in, Password.toCharArray) finally in.close()

    val factory = DocumentBuilderFactory.newInstance()
    // XML Signature processing needs namespace-aware DOM nodes.
    factory.setNamespaceAware(true)
    val document = factory.newDocumentBuilder().newDocument()
    val root = document.appendChild(document.createElement("identity"))
    root.appendChild(document.createElement("username")).setTextContent(username)

    val signature = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
      Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
    // Placing the Signature element inside the signed root makes the signature enveloped.
    root.appendChild(signature.getElement)
    val transforms = new Transforms(document)
    // The enveloped transform leaves the Signature element out of the digest, and exclusive
    // canonicalisation fixes the bytes digested, so any later edit of the username breaks the
    // signature.
    transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE)
    transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS)
    // The empty URI references the whole document.
    signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256)
    // The signer's certificate goes into KeyInfo, so a verifier can read the public key from the
    // identity itself.
    signature.addKeyInfo(keyStore.getCertificate(alias).asInstanceOf[X509Certificate])
    // Signing comes last, after the reference and key info it covers have been added.
    signature.sign(keyStore.getKey(alias, Password.toCharArray).asInstanceOf[PrivateKey])

    val writer = new StringWriter
    // An identity transform serialises the signed DOM to a string.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer))
    writer.toString
  }

  def identity(xml: String): Identity = JAXBUtils.unmarshal(xml, classOf[Identity]).asInstanceOf[Identity]
}
