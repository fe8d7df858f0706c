/*
 * Signs text as CMS (PKCS#7) signed data with Bouncy Castle or the Luna provider, and verifies
 * such signatures with or without the original bytes. It also does RSA-OAEP encryption and
 * decryption in both key directions, symmetric block encryption, and checks a certificate against
 * a CA certificate and CRL. Each public byte or string method wraps its input in streams and hands
 * it to a private worker, which feeds a cipher in 64-byte chunks and writes one doFinal result.
 * Verification and certificate checks mostly report failure through the _errorCode and _errMsg
 * fields rather than by throwing, so callers read get_errorCode or get_errorMsg after the call.
 * The five-argument verification runs the certificate check first and verifies the signature only
 * while no error code is set.
 */
package lsi.com.pkiutil;

import com.safenetinc.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * printMessage is not declared here, so it is inherited; the error state this class reports lives
 * in the two private fields at its end.
 */
public class SignEncDecrypt extends PKIManager{
    
    /**
     * Default Constructor
     */
    public SignEncDecrypt()
    {
        
    }
    
    /**
     * signWithPrKey
     * @param _data
     * @return byte[]
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertStoreException
     * @throws CMSException
     * @throws IOException
     */
    public byte[] signWithPrKey(String _data, PrivateKey _privateKey, X509Certificate _signerCert) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException
    {
       // Security.addProvider returns -1 and changes nothing when a provider of the same name is
       // already installed, so registering here and again in the overload is harmless.
       Security.addProvider(new BouncyCastleProvider());
       // Passing false makes a detached signature: the output holds the signer info and
       // certificate but not the data, so a verifier must supply the original bytes.
       return signWithPrKey(_data,_privateKey,_signerCert,false);      
         
    }
    
    /**
     * signWithPrKey
     * @param _data
     * @param _envActualData
     * @return byte[]
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertStoreException
     * @throws CMSException
     * @throws IOException
     */
    public byte[] signWithPrKey(String _data,PrivateKey _privateKey, X509Certificate _signerCert, boolean _envActualData) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException
    {
        printMessage("Signing - Started.....");
        
        Security.addProvider(new BouncyCastleProvider());
        printMessage("Signing - BouncyCastleProvider Added.....");
          
        // The generator gathers signer, certificates and content before generate builds the
        // structure, so addSigner and addCertificatesAndCRLs must come first.
        CMSSignedDataGenerator gen=new CMSSignedDataGenerator();
       
        
        // Each signer gets a SHA-256 digest of the content, signed with _privateKey; _signerCert
        // supplies the issuer and serial that identify the signer.
        gen.addSigner(_privateKey ,_signerCert, CMSSignedDataGenerator.DIGEST_SHA256);
        printMessage("Signing - PrivateKey, Certificate added to CMSSignedData through Signer.....");
        
        // Only the signer's own certificate is embedded, so a verifier can find the key by signer
        // ID, but no CA or chain certificates travel with the signature.
        List<X509Certificate> li = new ArrayList<X509Certificate>();
        li.add(_signerCert);
        
        // Naming "BC" here throws NoSuchProviderException unless Bouncy Castle is registered,
        // which is why addProvider runs earlier in this method.
        CertStore _certStore=CertStore.getInstance("Collection", new CollectionCertStoreParameters(li),"BC");
                
        gen.addCertificatesAndCRLs(_certStore);
        printMessage("Signing - Certificate Store Added to CMSSignedData.....");
        
        // getBytes uses the platform default charset, so the signed bytes and the bytes a verifier
        // later supplies must come from the same encoding; non-ASCII text can differ between
        // machines.
        CMSProcessable content=new CMSProcessableByteArray(_data.getBytes());
        printMessage("Signing - generating the signature with BouncyCastleProvider.....");
        // _envActualData true embeds the content in the signature, false leaves it detached; the
        // digest and signature are computed through provider BC.
        CMSSignedData signedData=gen.generate(content,_envActualData,"BC");
        		        
        printMessage("Signing - Completed.....");
        // Returns the encoded ContentInfo that the signVerifyWitPubKey methods parse back with new
        // CMSSignedData.
        return signedData.getEncoded();   
    }
    
    /**
     * Same two-step flow as signWithPrKey, but the signature is produced by the Luna provider, so
     * the private key must be one that provider can use.
     */
    public byte[] signWithPrKeyHSM(String _data, PrivateKey _privateKey, X509Certificate _signerCert) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException
    {
          
        Security.addProvider(new LunaProvider()); 
        // false again yields a detached signature that needs the original data at verification.
        return signWithPrKeyHSM(_data,_privateKey,_signerCert,false);            
    }
    
    public byte[] signWithPrKeyHSM(String _data, PrivateKey _privateKey,X509Certificate _signerCert, boolean _envActualData) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException
    {
        printMessage("Signing - Started.....");
        
        Security.addProvider(new LunaProvider());
        printMessage("Signing - LunaProvider Added.....");
        
        
        CMSSignedDataGenerator gen=new CMSSignedDataGenerator();
               
        gen.addSigner(_privateKey ,_signerCert, CMSSignedDataGenerator.DIGEST_SHA256);
        printMessage("Signing - PrivateKey, Certificate added to CMSSignedData through Signer.....");
        
        List<X509Certificate> li = new ArrayList<X509Certificate>();
        li.add(_signerCert);
        
        // Unlike the Bouncy Castle path, this CertStore comes from the default provider list
        // rather than a named provider.
        CertStore _certStore=CertStore.getInstance("Collection", new CollectionCertStoreParameters(li));
                
        gen.addCertificatesAndCRLs(_certStore);
        printMessage("Signing - Certificate Store Added to CMSSignedData.....");
        
        CMSProcessable content=new CMSProcessableByteArray(_data.getBytes());
        printMessage("Signing - generating the signature with LunaProvider.....");
        // The provider is looked up by the name "LunaProvider", which the addProvider call above
        // installs.
        CMSSignedData signedData=gen.generate(content,_envActualData,"LunaProvider");
                
        printMessage("Signing - Completed.....");
        
        return signedData.getEncoded();   
    }
    
   /**
    * Verifies a detached or embedded signature against _origData; it returns nothing and throws
    * nothing, so the outcome is only visible through _errorCode and _errMsg afterwards.
    */
   public void signVerifyWitPubKey(byte[] _origData,byte[] _signeddata,X509Certificate _signerCert)
      {
      // Counts signers whose signature checks out; one success among several signers is enough to
      // pass.
      int verified=0;
      printMessage("Verification - CMSSignedData - Started ");
      try
      {
          Security.addProvider(new BouncyCastleProvider());
          CMSSignedData s=null;
      
          CMSProcessable content=new CMSProcessableByteArray(_origData);
          printMessage("Verification - Actual Data, Signed Data Added");

          // Giving the content explicitly lets the digest be recomputed over _origData, which a
          // detached signature needs.
          s=new CMSSignedData(content,_signeddata);

          // Reads the certificates embedded at signing time, such as the one added by
          // signWithPrKey, using the BC provider.
          CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
          printMessage("Verification - CertStore Retreived from Signature");

          SignerInformationStore   signers = s.getSignerInfos();
          Collection                    c = signers.getSigners();
          Iterator                   it = c.iterator();
          printMessage("Certificate Retreived from SignerInfo - Start ");

          while (it.hasNext())
          {
              X509Certificate cert=null;         
              SignerInformation   signer = (SignerInformation)it.next();

              // The signer ID holds the issuer and serial number, so only embedded certificates
              // matching that signer come back.
              Collection certCollection = certs.getCertificates(signer.getSID());

              if (!certCollection.isEmpty())
              {
                  Iterator  certIt = certCollection.iterator();

                  while (certIt.hasNext())
                  {
                      cert = (X509Certificate)certIt.next();
                      System.out.println(cert);
                      printMessage("Certificate Retreived from SignerInfo - end ");
                                          
                      // A null _signerCert takes the first matching embedded certificate and keeps
                      // it, so with several signers every later signer is also checked against
                      // that first key.
                      if (_signerCert==null)
                      {
                        _signerCert=cert;
                      }
                  }  
              }

              printMessage("Verification - Verify method Invoked");
            
            

            // If _signerCert is null and no embedded certificate matched, getPublicKey throws
            // NullPointerException, which reaches the generic catch and sets only _errMsg.
            if (signer.verify(_signerCert.getPublicKey(),"BC"))
            {
                verified++;
            }
        }

          // This exception is thrown inside the try and caught by the generic handler below, so
          // the caller gets ERR_SIG_VERIFY_FAILED plus the message in _errMsg instead of an
          // exception.
          if ( verified == 0 )
          {
             printMessage("Verification - Signed Content not verified with signer public key");
             set_errorCode(PKIErrorCodes.ERR_SIG_VERIFY_FAILED);
             throw new Exception("Signed Content not verified with signer public key");
          }
          else
          {
             printMessage("Verification - Singed Content Verified with signer's public key");
             System.out.println("Singed Content Verified with signer's public key");
             
          }
      }
      catch(NoSuchAlgorithmException nsae)
      {
          nsae.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_UNSUPPORTED_ALGORITHM);
      }
      catch(NoSuchProviderException nspe)
      {
          nspe.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_NO_SUCH_PROVIDER);
      }
      catch(CMSException cmsEx)
      {
          cmsEx.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_SIG_VERIFY_FAILED);
      }
      catch(CertStoreException certStoreEx)
      {
          certStoreEx.printStackTrace();
          // A failure reading certificates from the parsed signature is reported with this code.
          set_errorCode(PKIErrorCodes.ERR_CERT_EXT_UNKNOWN_CRITICAL);
      }
      catch(Exception certex)
      {
          // This generic handler sets no error code, only the message, so a caller checking just
          // get_errorCode sees no error for these failures.
          certex.printStackTrace();
          _errMsg = certex.getLocalizedMessage();
      }
      printMessage("Verification - CMSSignedData - Completed ");

   }
   
   /**
    * Checks the signer certificate against the CA and CRL before the signature; although Exception
    * is declared, both calls inside catch their own failures.
    */
   public void signVerifyWitPubKey(byte[] _origData,byte[] _signeddata,X509Certificate _signerCert, X509Certificate _caCert, X509CRL _crl)
         throws Exception
      {
          Security.addProvider(new BouncyCastleProvider());
          // verifyCertificate sets an error code on failure and returns normally, so its result is
          // read back from the code below.
          verifyCertificate(_signerCert,_caCert,_crl);
          
          // Verification runs only while the code is null or blank; the code changes only through
          // set_errorCode, so one left by an earlier call on the same instance also skips
          // verification.
          if (get_errorCode() == null || get_errorCode().trim().equals(""))
          {
            signVerifyWitPubKey(_origData,_signeddata,_signerCert);
          }
          
   }
   
   /**
    * Verifies a signature that carries its content and returns that content, or null when
    * verification fails or any error is caught; every failure is reported through _errorCode or
    * _errMsg, not thrown.
    */
   public byte[] signVerifyWitPubKey(byte[] _signeddata,X509Certificate _signerCert)
      throws Exception
   {
      int verified=0;
      printMessage("Verification - CMSSignedData - Started ");
      byte[] _rtnOrgData=null;
      try
      {
          Security.addProvider(new BouncyCastleProvider());
          CMSSignedData s=null;      
          
          printMessage("Verification - Signed Data Added without Actual Data");

          // No content is supplied, so the data to verify and return is read from the signature
          // itself.
          s=new CMSSignedData(_signeddata);

          CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
          printMessage("Verification - CertStore Retreived from Signature");

          SignerInformationStore   signers = s.getSignerInfos();
          Collection                    c = signers.getSigners();
          Iterator                   it = c.iterator();
          printMessage("Certificate Retreived from SignerInfo - Start ");

          while (it.hasNext())
          {
              X509Certificate cert=null;         
              SignerInformation   signer = (SignerInformation)it.next();

              Collection certCollection = certs.getCertificates(signer.getSID());

              if (!certCollection.isEmpty())
              {
                  Iterator  certIt = certCollection.iterator();

                  while (certIt.hasNext())
                  {
                      cert = (X509Certificate)certIt.next();
                      // Same rule as the three-argument overload: a null certificate is filled
                      // from the first embedded match and reused for every signer.
                      if (_signerCert==null)
                      {
                        _signerCert=cert;
                      }
                      System.out.println(cert);
                      printMessage("Certificate Retreived from SignerInfo - end ");
                  }  
              }

              printMessage("Verification - Verify method Invoked");
              
            // Missing key material gives a NullPointerException, which the generic catch turns
            // into a null return with _errMsg set.
            if (signer.verify(_signerCert.getPublicKey(),"BC"))
            {
                verified++;
            }
          }
          // The content is taken before the verified check; when getSignedContent yields null,
          // getContent throws and the generic catch leaves the result null.
          CMSProcessableByteArray cpb=(CMSProcessableByteArray)s.getSignedContent();
           _rtnOrgData=(byte[])cpb.getContent();
          if ( verified == 0 )
          {
             printMessage("Verification - Signed Content not verified with signer public key");
             set_errorCode(PKIErrorCodes.ERR_SIG_VERIFY_FAILED);
             // Cleared so that content whose signature did not verify is never handed back.
             _rtnOrgData=null;
             throw new Exception("Signed Content not verified with signer public key");
          }
          else
          {
             printMessage("Verification - Singed Content Verified with signer's public key");
             System.out.println("Singed Content Verified with signer's public key");
             
          }
      }
     
      catch(NoSuchAlgorithmException nsae)
      {
          nsae.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_UNSUPPORTED_ALGORITHM);
      }
      catch(NoSuchProviderException nspe)
      {
          nspe.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_NO_SUCH_PROVIDER);
      }
      catch(CMSException cmsEx)
      {
          cmsEx.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_SIG_VERIFY_FAILED);
      }
      catch(CertStoreException certStoreEx)
      {
          certStoreEx.printStackTrace();
          set_errorCode(PKIErrorCodes.ERR_CERT_EXT_UNKNOWN_CRITICAL);
      }
      catch(Exception certex)
      {
          certex.printStackTrace();
          _errMsg = certex.getLocalizedMessage();
      }
      printMessage("Verification - CMSSignedData - Completed ");
      // Non-null only when at least one signer verified and the content could be read.
      return _rtnOrgData;
   }
   
    /**
     * Chunk size used when streaming input into a cipher; it only sizes each update call, because
     * RSA buffers everything until doFinal.
     */
    private static int BUFFERSIZE_TEXT=64;
    
    /**
     * The following method will perform encryption of data with public key specified
     * <code>text</code> the data
     * <code>encryptKey</code> the key to use on the encryption
     * @return the encrypted data
     * @exception CryptoException
     */
    public byte[] encryptWitPubkey(byte[] text, PublicKey encryptKey)
                    throws CryptoException{
        
        // Encrypts all of text as a single RSA-OAEP block with the public key; with a 2048-bit key
        // and the default SHA-1 OAEP parameters at most 256 - 2*20 - 2 = 214 bytes fit, and the
        // output is 256 bytes.
        ByteArrayOutputStream bao = null;
        DataOutputStream dao = null;
        try{
                        
            bao = new ByteArrayOutputStream();
            dao = new DataOutputStream(bao);			
            encryptWitPubkey(new ByteArrayInputStream(text), dao, encryptKey,BUFFERSIZE_TEXT);
            return bao.toByteArray();
        }
        catch(java.io.IOException ioe){	
            ioe.printStackTrace();
            // Only stream errors are converted here; the worker already reports cipher failures as
            // CryptoException.
            throw new CryptoException(ioe.getMessage());			
        }finally{
            // By this point the result has already been copied out with toByteArray, so closing
            // the streams cannot lose it.
            if(dao!=null){
                try{
                dao.close();
                }catch(IOException e){}
            }
        }        
    }
        
    /**
     * Streaming worker behind encryptWitPubkey: reads the whole stream into the cipher, then
     * writes the single doFinal result to daos.
     */
    private void encryptWitPubkey(InputStream is, DataOutputStream daos, PublicKey encryptKey,int bufferlength)
    throws CryptoException, IOException {
        Cipher cipher = null;
        try
        {
            Security.addProvider(new BouncyCastleProvider());
            // ECB with RSA means the whole input is one RSA operation, not a chain of blocks.
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding","BC");
            cipher.init(Cipher.ENCRYPT_MODE,encryptKey);
          
            int length=0;  
           
            byte[] buffer = new byte[bufferlength]; 
            // Reads until end of stream; empty input still encrypts to one full-size block, since
            // OAEP pads zero bytes too.
            while((length = is.read(buffer)) != -1 )
            {
                // update only buffers the bytes, so its return value is ignored; input larger than
                // one RSA block makes the cipher throw, which becomes a CryptoException below.
                cipher.update(buffer,0,length);
                
            }

            // The single output block has the size of the key modulus, e.g. 256 bytes for a
            // 2048-bit key.
            byte[] result = cipher.doFinal(); 
            daos.write(result);

         }  
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();  
            // Rethrown with only the message, so the original exception is printed but not
            // chained.
            throw new IOException(ioe.getMessage());
          }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
            // Any other failure, such as an unusable key or too much data, is reported as a
            // CryptoException carrying only the message.
            throw new CryptoException(ex.getMessage());
        }            
    }   
      
       
    
    /**
     *
     * The following method will perform decryption of the data specified.
     * <code>text</code> the cipher text
     * <code>decryptKey</code> the key to use for decryption
     * @return the decrypted data
     * @exception CryptoException
     */
    public byte[] decryptWitPrkey(byte[] text, PrivateKey decryptKey)
                       throws CryptoException{
        // Reverses encryptWitPubkey: text must be exactly one OAEP block made with the matching
        // public key, and the recovered bytes are returned.
        ByteArrayOutputStream bao = null;
        DataOutputStream dao = null;
        try{
                        
            bao = new ByteArrayOutputStream();
            dao = new DataOutputStream(bao);			
            // Decryption goes through the same 64-byte chunked reading as encryption.
            decryptWitPrkey(new ByteArrayInputStream(text), dao, decryptKey,BUFFERSIZE_TEXT);
            return bao.toByteArray();
        }
        catch(java.io.IOException ioe){	
            ioe.printStackTrace();
            throw new CryptoException(ioe.getMessage());			
        }finally{
            if(dao!=null){
                try{
                dao.close();
                }catch(IOException e){}
            }
        }         
    }
  
  
    private void decryptWitPrkey(InputStream is, DataOutputStream daos, PrivateKey decryptKey,int bufferlength)
    throws CryptoException, IOException {
        Cipher cipher = null;
        try
        {
            
            Security.addProvider(new BouncyCastleProvider());
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding","BC");
            // With the wrong key or damaged input the OAEP padding check fails at doFinal, which
            // surfaces as a CryptoException.
            cipher.init(Cipher.DECRYPT_MODE,decryptKey);
            int length=0;  
           
            byte[] buffer = new byte[bufferlength]; 
            while((length = is.read(buffer)) != -1 )
            {
                cipher.update(buffer,0,length);
                
            }

            // The plaintext length is known only after the padding has been removed at doFinal.
            byte[] result = cipher.doFinal(); 
            daos.write(result);

         }  
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();  
            throw new IOException(ioe.getMessage());
          }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
            throw new CryptoException(ex.getMessage());
        }            
    }
    
    /**
     * Worker for the string-based decryptWitPubKey; same chunked flow as the private-key worker
     * but initialised with a public key, to pair with encryptWitPrkey.
     */
    private void decryptWitPubKey(InputStream is, DataOutputStream daos, PublicKey _pubKey,int bufferlength)
    throws CryptoException, IOException {
        Cipher cipher = null;
        try
        {
            
            Security.addProvider(new BouncyCastleProvider());
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding","BC");
            cipher.init(Cipher.DECRYPT_MODE,_pubKey);
            
            int length=0;  
           
            byte[] buffer = new byte[bufferlength]; 
            while((length = is.read(buffer)) != -1 )
            {
                cipher.update(buffer,0,length);
                
            }

            byte[] result = cipher.doFinal(); 
            daos.write(result);

         }  
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();  
            throw new IOException(ioe.getMessage());
          }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
            throw new CryptoException(ex.getMessage());
        }            
    }
   
    /**********************************************String  BASED ENCRITPION DECRIPTIN WITH PRIVATE KEY AND PUBLIC KEY ****************************************************************/
    public String encryptWitPrkey(StringBuffer text, PrivateKey _privateKey)
                    throws CryptoException{
        
        ByteArrayOutputStream bao = null;
        DataOutputStream dao = null;
        try{
                        
            bao = new ByteArrayOutputStream();
            dao = new DataOutputStream(bao);			
            // The StringBuffer becomes bytes in the platform default charset before encryption, so
            // the decrypting side must use the same charset.
            encryptWitPrkey(new ByteArrayInputStream(text.toString().getBytes()), dao, _privateKey,BUFFERSIZE_TEXT);
            
            // Base64 makes the single RSA block printable; a 256-byte block becomes ceil(256/3)*4
            // = 344 characters.
            return new String(Base64.encode(bao.toByteArray()));
        }
        catch(java.io.IOException ioe){	
            ioe.printStackTrace();
            throw new CryptoException(ioe.getMessage());			
        }finally{
            if(dao!=null){
                try{
                dao.close();
                }catch(IOException e){}
            }
        }        
    }
    
    /**
     * Worker for encryptWitPrkey; identical to the public-key encryption worker apart from the
     * private key passed to init.
     */
    private void encryptWitPrkey(InputStream is, DataOutputStream daos, PrivateKey _privateKey,int bufferlength)
    throws CryptoException, IOException {
        Cipher cipher = null;
        try
        {
            
            Security.addProvider(new BouncyCastleProvider());
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding","BC");
            // The same one-block size limit as public-key encryption applies to the input.
            cipher.init(Cipher.ENCRYPT_MODE,_privateKey);
            int length=0;  
            byte[] buffer = new byte[bufferlength]; 
            while((length = is.read(buffer)) != -1 )
            {
                cipher.update(buffer,0,length);
                
            }

            byte[] result = cipher.doFinal(); 
            daos.write(result);

         }  
        catch(java.io.IOException ioe)
        {
            ioe.printStackTrace();  
            throw new IOException(ioe.getMessage());
          }
        catch(java.lang.Exception ex)
        {
            ex.printStackTrace();
            throw new CryptoException(ex.getMessage());
        }            
    }
    
    /**
     * Expects the Base64 text produced by encryptWitPrkey and returns the decrypted bytes as a
     * String.
     */
    public String decryptWitPubKey(StringBuffer text, PublicKey _pubKey)
                       throws CryptoException{
        ByteArrayOutputStream bao = null;
        DataOutputStream dao = null;
        try{
                        
            bao = new ByteArrayOutputStream();
            dao = new DataOutputStream(bao);			
            // Base64 decoding comes before decryption, reversing the order of encryptWitPrkey.
            decryptWitPubKey(new ByteArrayInputStream(Base64.decode(text.toString())), dao, _pubKey,BUFFERSIZE_TEXT);
            // Bytes are turned back into text with the platform default charset, mirroring
            // getBytes on the encrypting side.
            return new String(bao.toByteArray());
        }
        catch(java.io.IOException ioe){	
            ioe.printStackTrace();
            throw new CryptoException(ioe.getMessage());			
        }finally{
            if(dao!=null){
                try{
                dao.close();
                }catch(IOException e){}
            }
        }         
    }
    /***************************************************** END STRING BASED ENCRITPION DECRIPTIN WITH PRIVATE KEY AND PUBLIC KEY ****************************************************************/   
   
   public void verifyCertificate(X509Certificate cert, X509Certificate cacert, X509CRL crl)
   {
       // Runs the checks in a fixed order and stops at the first failure: CRL signature by the CA,
       // certificate signature by the CA, revocation, then validity now; each failure sets one
       // error code, and success leaves the code as it was.
       try
       {     
         try
         {
           // Only SignatureException is mapped here; key or algorithm errors from verify reach the
           // outer catch as ERR_UNKNOWN.
           crl.verify(cacert.getPublicKey());
         }
         catch (SignatureException sigEx)
         {
           set_errorCode(PKIErrorCodes.ERR_CRL_SIGNATURE_FAILED);
           return;
         }
         try
         {
           // The certificate must be signed directly by cacert; no longer chain is followed.
           cert.verify(cacert.getPublicKey());
         }
         catch (SignatureException sigEx)
         {
           set_errorCode(PKIErrorCodes.ERR_CERT_PATH_ERROR);
           return;
         }
         // Revocation is checked before validity, so a certificate that is both revoked and
         // expired reports the revocation reason.
         if (crl.isRevoked(cert))
          {
              // Looks up this certificate's CRL entry by serial number to read why it was revoked.
              X509CRLEntry _crlEntry= crl.getRevokedCertificate(cert.getSerialNumber());
                            
              //Certificate is revoked   
              byte[] ext = _crlEntry.getExtensionValue(X509Extensions.ReasonCode.getId()); //get revocation reason code
              // The reason code extension is optional in a CRL entry, so its absence is mapped as
              // reason 0.
              if (ext !=null)
              {                  
                  // The extension value is a DER ENUMERATED whose integer is the revocation
                  // reason, e.g. 1 for key compromise.
                  DEREnumerated reasonCode = (DEREnumerated)X509ExtensionUtil.fromExtensionValue(ext); 
                  assignCRLErrorCode(reasonCode.getValue().intValue());                    
              }                
              else
                  assignCRLErrorCode(0); //no reason code: unspecified
          }         
           else
           {
               try
               {
                 // Checks the validity dates against the current time; expired and not-yet-valid
                 // certificates get different codes.
                 cert.checkValidity(new Date());                     
               }
               catch (CertificateExpiredException ceEx)
               {
                                                                
                   set_errorCode(PKIErrorCodes.ERR_CERT_EXPIRED);
                                         
               }
               catch (CertificateNotYetValidException cnyEx)
               {
                   set_errorCode(PKIErrorCodes.ERR_CERT_INVALID);                    
               }               
           }
       }
       catch (Exception ex)
       {
            ex.printStackTrace();   
            // Any other failure, including a null argument, ends up as ERR_UNKNOWN.
            set_errorCode(PKIErrorCodes.ERR_UNKNOWN);   
       }
       
 }
   
  /**
   * Maps a CRL reason code to an error code; 7 is not assigned in the reason list, so it and any
   * unknown value fall to ERR_RR_OTHER.
   */
  private void assignCRLErrorCode(int _crlReasonCode)
  {
     switch (_crlReasonCode)
     {
       case 0 :
           set_errorCode(PKIErrorCodes.ERR_RR_UNSPECIFIED);
           break;
        
       case 1:
           set_errorCode(PKIErrorCodes.ERR_RR_KEY_COMPROMISE);
           break;
        
       case 2:
           set_errorCode(PKIErrorCodes.ERR_RR_cA_COMPROMISE);
           break;
        
       case 3:
           set_errorCode(PKIErrorCodes.ERR_RR_AFFILIATION_CHANGED);
           break;
        
       case 4:
           set_errorCode(PKIErrorCodes.ERR_RR_SUPERSEDED);
           break;
        
       case 5:
           set_errorCode(PKIErrorCodes.ERR_RR_CESSATION_OF_OPERATION);
           break;
        
       case 6:
           set_errorCode(PKIErrorCodes.ERR_RR_CERTIFICATE_HOLD);
           break;
                
       case 8:
           set_errorCode(PKIErrorCodes.ERR_RR_REMOVE_FROM_CRL);
           break;
        
       case 9:
           set_errorCode(PKIErrorCodes.ERR_RR_PRIVILEGE_WITHDRAWN);
           break;
    
       case 10:
           set_errorCode(PKIErrorCodes.ERR_RR_aA_COMPROMISE);
           break;
             
       default:     
           set_errorCode(PKIErrorCodes.ERR_RR_OTHER);
           break;          
     }             
                  
   }

    /**
     * Takes the key algorithm from the transformation before the first slash, e.g.
     * "DESede/ECB/PKCS5Padding" gives "DESede"; a string without a slash makes indexOf return -1
     * and substring throw.
     */
    public byte[] enccryptDES(byte[] _clearText,byte[] _symKey,String _encAlg) throws Exception
    {
     byte[] _encBytes=null;
     String _algorithm="";
     _algorithm=_encAlg.substring(0,_encAlg.indexOf("/"));
      
     SecretKeySpec desKeySpec = new SecretKeySpec(_symKey, _algorithm);
     // The cipher comes from the default provider list, with no provider named.
     Cipher desCipher = Cipher.getInstance(_encAlg); 
     desCipher.init(Cipher.ENCRYPT_MODE,desKeySpec);
     _encBytes=desCipher.doFinal(_clearText);
    
     return _encBytes;
        
    
    }
    
    /**
     * Mirror of the three-argument enccryptDES; the key and transformation must match the ones
     * used for encryption.
     */
    public byte[] decryptDES(byte[] _decryptText,byte[] _symKey,String _encAlg) throws Exception
    {
     byte[] _decBytes=null;
     String _algorithm="";
     _algorithm=_encAlg.substring(0,_encAlg.indexOf("/"));
      
     SecretKeySpec desKeySpec = new SecretKeySpec(_symKey, _algorithm);
     Cipher desCipher = Cipher.getInstance(_encAlg); 
     desCipher.init(Cipher.DECRYPT_MODE,desKeySpec);
     _decBytes=desCipher.doFinal(_decryptText);
     
     return _decBytes;
    }
    
    /**
     * Fixed Triple DES in ECB mode without padding: the clear text length must be a multiple of 8
     * bytes, e.g. 24 bytes gives 24 bytes out while 20 bytes makes doFinal throw
     * IllegalBlockSizeException.
     */
    public byte[] enccryptDES(byte[] _clearText,byte[] _symKey) throws Exception
    {
     byte[] _encBytes=null;
      
     SecretKeySpec desKeySpec = new SecretKeySpec(_symKey, "TripleDES");
     Cipher desCipher = Cipher.getInstance("TripleDES/ECB/NoPadding"); 
     desCipher.init(Cipher.ENCRYPT_MODE,desKeySpec);
     _encBytes=desCipher.doFinal(_clearText);
     
     return _encBytes;
    
    }
    
    /**
     * Reverses the two-argument enccryptDES with the same key; the input length must also be a
     * multiple of 8 bytes.
     */
    public byte[] decryptDES(byte[] _decryptText,byte[] _symKey) throws Exception
    {
     byte[] _decBytes=null;
      
     SecretKeySpec desKeySpec = new SecretKeySpec(_symKey, "TripleDES");
     Cipher desCipher = Cipher.getInstance("TripleDES/ECB/NoPadding"); 
     desCipher.init(Cipher.DECRYPT_MODE,desKeySpec);
     _decBytes=desCipher.doFinal(_decryptText);
     
     return _decBytes;
    }
           
        
    
    /**
     * An empty string means no error has been recorded.
     */
    public String get_errorCode()
    {
        return _errorCode;
    }

    public void set_errorCode(String _errorCode)
    {
        this._errorCode = _errorCode;
    }
    
    public String get_errorMsg()
    {
        return _errMsg;
    }
    
    /**
     * Looks up the text for a code in PKIErrorCodes._pkiErrMap; a blank or unmapped code gives
     * "Unknown Error - " followed by the code, and a null code throws at trim.
     */
    public String get_errorMsg(String _errCode)
    {
        if (_errCode.trim().equals("") || !PKIErrorCodes._pkiErrMap.containsKey(_errCode))
            return "Unknown Error - "+_errCode;
        else
            return PKIErrorCodes._pkiErrMap.get(_errCode).toString();
    }
    
    /**
     * Starts empty; the five-argument verification treats null or blank as no error.
     */
    private String _errorCode="";
    /**
     * Filled by the generic catch handlers in the verification methods with the caught exception's
     * message.
     */
    private String _errMsg="";
          
}
