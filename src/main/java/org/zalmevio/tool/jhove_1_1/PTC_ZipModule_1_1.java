package org.zalmevio.tool.jhove_1_1;

import edu.harvard.hul.ois.jhove.Agent;
import edu.harvard.hul.ois.jhove.AgentType;
import edu.harvard.hul.ois.jhove.Checksum;
import edu.harvard.hul.ois.jhove.ChecksumType;
import edu.harvard.hul.ois.jhove.Checksummer;
import edu.harvard.hul.ois.jhove.Document;
import edu.harvard.hul.ois.jhove.DocumentType;
import edu.harvard.hul.ois.jhove.ErrorMessage;
import edu.harvard.hul.ois.jhove.ExternalSignature;
import edu.harvard.hul.ois.jhove.Identifier;
import edu.harvard.hul.ois.jhove.IdentifierType;
import edu.harvard.hul.ois.jhove.ModuleBase;
import edu.harvard.hul.ois.jhove.Property;
import edu.harvard.hul.ois.jhove.PropertyArity;
import edu.harvard.hul.ois.jhove.PropertyType;
import edu.harvard.hul.ois.jhove.RepInfo;
import edu.harvard.hul.ois.jhove.SignatureType;
import edu.harvard.hul.ois.jhove.SignatureUseType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import static java.lang.ProcessBuilder.Redirect.DISCARD;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** 
 * JHOVE Module for evaluating ZIP archive files.
 */
public class PTC_ZipModule_1_1 extends ModuleBase {

    /*-------------------------------------------------------------*/
    /*--- Class Variables -----------------------------------------*/
    /*-------------------------------------------------------------*/
    
    // Class Logger
    private static final Logger LOG = Logger.getLogger(PTC_ZipModule_1_1.class);
    
    /** name of the module */
    private static final String NAME = "ZIP-ptc";

    /** release identifier */
    private static final String RELEASE = "1.1";

    /**  array: year, month, day */
    private static final int[] DATE = { 2006, 12, 20 };

    /**  rights year */
    private static final String RIGHTS_YEAR = "2006";

    /** array of supported formats */
    private static final String[] FORMAT = {"ZIP"};

    /** coverage */
    private static final String COVERAGE = "ZIP";

    /** array of MIME types */
    private static final String[] MIMETYPE = {"application/zip"};

    /** wellformedness */
    private static final String WELLFORMED = null;

    /** validity */
    private static final String VALIDITY = null;

    /** representation information */
    private static final String REPINFO = null;

    /** this module's note */
    private static final String NOTE = "This module uses info-zip for testing of ZIP files.";
    
    /** unzip message for a missing end-of-central-directory record */
    private static final String NO_END_OF_CENTRAL_DIR_MESSAGE = "End-of-central-directory signature not found.";
    
    /** unzip message when the zipfile directory cannot be found */
    private static final String NO_ZIP_FILE_DIR_MESSAGE = "cannot find zipfile directory";
    
    /**
     * Path to unzip installation.
     * This is the location of your local installation as listed, e.g., by
     * <code>which unzip</code>.
     */
    private static final String UNZIP_CMD = "/usr/bin/unzip";
    
    /** Test options for unzip */
    private static final String TEST_OPT = "-t";
    
    /** Zipinfo mode option for unzip */
    private static final String ZIPINFO_OPT = "-Z";
    
    /** Verbose option for unzip */
    private static final String VERBOSE_OPT = "-v";
    
    /** Key phrase in verbose zipinfo output for file version */
    private static final String FILE_VERSION_STR = "minimum software version required to extract";

    /*
     * Compression type constants
     */

    private static final String METHOD_STORE = "store";
    private static final String METHOD_DEFLATE = "deflate";
    private static final String METHOD_SHRINK = "shrink";
    private static final String METHOD_IMPLODE = "implode";
    private static final String METHOD_REDUCE = "reduce";
    private static final String METHOD_TOKENIZE = "tokenize";

    /*-------------------------------------------------------------*/
    /*--- Instance Variables --------------------------------------*/
    /*-------------------------------------------------------------*/

    /** Checksum generator */
    private Checksummer _ckSummer;

    /** Property list */
    private List _propList;

    /** Top metadata property */
    private Property _metadata;

    /** Concatenate subdirectories and files option */
    private boolean _useCat;

    /** Recurse into subdirectories option */
    private boolean _useDir;

    /** String denoting "-" base URL if multiple underlying files */
    private String _baseURL;

    /** Unzip command path */
    private String unzipCmd;

    /** Default constructor */
    public PTC_ZipModule_1_1() {
        super(NAME, RELEASE, DATE, FORMAT, COVERAGE,
              MIMETYPE, WELLFORMED, VALIDITY, REPINFO, NOTE,
              PTC_Jhove_Constants.RIGHTS(RIGHTS_YEAR), false);

        initializeInstance("Example Archive",
                           PTC_Jhove_Constants.PORTICOAGENTTYPE,
                           "Example Archive Service, 1 Example Road, Springfield",
                           "+1 (555) 010-0100",
                           "jhove@archive.example");
    }

    public PTC_ZipModule_1_1(String name, String release, int[] date,
    			         String[] format, String coverage, String[] mimeType,
    			         String wellFormed, String validity, 
    			         String repInfo, String note, String rights,
    			         boolean checksumFlag, String vendorName,
    			         AgentType vendorType, String vendorAddress,
    			         String vendorTelephone, String vendorEmail) {
	super(name, release, date, format, coverage, mimeType,
              wellFormed, validity, repInfo, note, rights, checksumFlag);

	initializeInstance(vendorName, vendorType, vendorAddress,
			   vendorTelephone, vendorEmail);
    }
  
    /**
     * Also resets the unzip path to the default, so calling this after param() discards the chosen
     * path.
     */
    protected void initializeInstance(String vendorName,
                                      AgentType vendorType, 
				      String vendorAddress,
                                      String vendorTelephone,
                                      String vendorEmail) {
        _vendor = new Agent.Builder(vendorName, vendorType)
                .address(vendorAddress)
                .telephone(vendorTelephone)
                .email(vendorEmail).build();

        Document doc1 = new Document("ZIP Compressed Archive", DocumentType.REPORT);
        Agent publisher = new Agent.Builder("PKWARE, Inc", AgentType.COMMERCIAL)
                .address("648 N Plankinton Ave, Suite 220, Milwaukee, WI 53203")
                .telephone("+1-414-289-9788")
                .web("http://www.pkware.com/").build();
        doc1.setPublisher(publisher);
        doc1.setDate("2006-01-06");
        doc1.setIdentifier(new Identifier("http://www.pkware.com/business_and_developers/developer/appnote/",
                                          IdentifierType.URL));
        _specification.add(doc1);

        ExternalSignature sig;
                
        sig = new ExternalSignature(".zip", SignatureType.EXTENSION,
                                    SignatureUseType.OPTIONAL);
        _signature.add(sig);

        // Set default unzip bin to linux default installation location.
        this.unzipCmd = UNZIP_CMD;
    }

    /** Set the UNIX unzip installation path to use for testing zip archives.
     * 
     * @param unzipBin Absolute path to desired unzip command
     */
    public void param(String unzipBin) {
        // A null argument keeps the current path.
        if( unzipBin != null )
            this.unzipCmd = unzipBin;
    }
    
    /**
     * Parse an input stream, optionally performing validation, and append
     * information about the underlying bytestream to a <code>RepInfo</code>
     * object.
     *
     * @param input The input byte stream to be parsed.
     * @param info Metadata for the instance to which a datum of request
     * information may be appended.
     * @param tot The total number of bytes in the instance, or the value
     * <code>ModuleBase.UNDEFINED</code>.
     * @return Zero
     * @exception IOException If an I/O error occurs.
     **/                
    public int parse(InputStream input, RepInfo info, int tot)
        throws IOException {
        
        // Counts the entry lines of the zipinfo listing. The count is reported only for a
        // well-formed file.
        long entries = 0;
        
        initParse();
        info.setModule(this);
        info.setFormat(_format[0]);
        info.setWellFormed(false);
        // Starts as not well-formed and not valid, so every early exit reports failure.
        info.setValid(false);

        // Initialize checksumming
        _ckSummer = null;
        // Checksums are computed only when a JHOVE base is set, its checksum flag is on and the
        // RepInfo holds none yet. The loop reads the stream to its end.
        if ((_je != null) && (_je.getChecksumFlag()) &&
            (info.getChecksum().size() == 0)) {
            _ckSummer = new Checksummer();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                _ckSummer.update(buffer, 0, len);
            }
        }
        
        // Initialize property list and metadata property
        _propList = new LinkedList();
        _metadata = new Property("ZIPMetadata", PropertyType.PROPERTY,
                                 PropertyArity.LIST, _propList);

        BufferedReader unzipReader = null;
        BufferedReader zipInfoListReader = null;
        BufferedReader zipInfoReader = null;    // ouput of zipinfo list and version - required to parse file versions
        BufferedReader testReader = null;
        
    	try {
    	    
            Runtime runtime = Runtime.getRuntime();
            String readLine = null;
            
            
            // run `<unzipCmd>`
            Process unzipProcess = runtime.exec(new String[] {unzipCmd});
            // Run with no arguments, unzip prints its usage, and the first line names the program
            // and version. For example, "UnZip 6.00 of ..." gives Extractor "UnZip" and Version
            // "6.00".
            unzipReader =  new BufferedReader(new InputStreamReader(unzipProcess.getInputStream()));
                        
            // report version of executable
            readLine = unzipReader.readLine();
            
		    // DEBUG
		    System.out.println("Unzip Version: " + readLine);
		    
		    if (readLine != null) {
                
                String [] tokens = readLine.split(" ");
                String extractor = tokens[0];
                String version = (tokens.length > 1) ? tokens[1] : "";
                
                if (tokens.length>0 && "UnZip".equals( extractor ) ) {
                    _propList.add(new Property("Extractor", PropertyType.STRING, extractor));
                    _propList.add(new Property("Version",PropertyType.STRING, version));
                } else {
                  info.setMessage(new ErrorMessage("Unrecognized output: " + readLine) );
                }
                
            } else {
                // Reached when unzip printed nothing, so the message ends in "null".
                info.setMessage(new ErrorMessage("Unrecognized output: " + readLine) );
            }
            
            // drain remaining output
            while(readLine != null) { 
                // Drains the usage text so the child can exit before waitFor.
                readLine = unzipReader.readLine();
            }
    
            unzipProcess.waitFor();
            
            
            // run `unzip -t <zipfile>`
            File zipFile = PTC_Jhove_Constants.makeFileFromUriString(info.getUri());
			// Tests the file named by the RepInfo URI, because the input stream may already have
			// been read to its end for checksums. Error text of the archive runs is discarded, as
			// an unread pipe would stall unzip on a damaged archive.
			Process testProcess = new ProcessBuilder(unzipCmd,TEST_OPT,zipFile.getPath()).redirectError(DISCARD).start();
			testReader =  new BufferedReader(new InputStreamReader(testProcess.getInputStream()));
            								  			
		    // Cleared when either unzip error phrase appears on any line of the test output.
		    boolean wellformed = true;
		    	
		    while( ( readLine = testReader.readLine() ) != null ) {
		    
		      if( readLine.indexOf(NO_END_OF_CENTRAL_DIR_MESSAGE) >= 0 ||
			      readLine.indexOf(NO_ZIP_FILE_DIR_MESSAGE) >= 0 )
		        wellformed = false;
 		    }
		    
		    // waitFor must come before exitValue, which throws while the process is still running.
		    testProcess.waitFor();
		    
		   
		    // test exit status and wellformed flag
			if( testProcess.exitValue() != 0 || !wellformed ) {			  
			  // A nonzero exit and a matched phrase both report the end-of-central-directory
			  // message. The return skips attaching the metadata, but the finally block still
			  // closes the readers.
			  info.setMessage( new ErrorMessage(NO_END_OF_CENTRAL_DIR_MESSAGE));
			  info.setWellFormed(false);
			  return 0;
			}
                
            // run `unzip -Z <zipfile>` to list the entries
			Process zipInfoListProcess = new ProcessBuilder(unzipCmd,ZIPINFO_OPT,zipFile.getPath()).redirectError(DISCARD).start();
			zipInfoListReader =  new BufferedReader(new InputStreamReader(zipInfoListProcess.getInputStream()));
			
			// The whole listing is buffered because the summary line can only be told apart once
			// the last line is known.
			List listLines = new ArrayList();
			readLine = zipInfoListReader.readLine();
		
			// read line by line
			while (readLine != null) {
			    listLines.add(readLine);
               	readLine = zipInfoListReader.readLine();
            }
			
			boolean encryption = false;
			Set compTypes = new HashSet();
			// skip the header and summary lines
			for (int i=0; i<listLines.size(); i++) {
			    // The first two lines are headers and the last is a summary, so a 5-line listing
			    // counts 2 entries. A listing of three lines or fewer counts none.
			    if( i > 1 && i < listLines.size() - 1 ) {
			        
			        entries++;
			        
			        String line = (String)listLines.get(i);
			        // The sixth field of a short zipinfo entry line is the method tag; for example,
			        // "stor" gives store. The fields are split on blanks, as a size of more than
			        // eight digits shifts the columns. A line with fewer fields throws, and the
			        // outer catch then marks the file not well-formed.
			        String[] fields = line.trim().split("\\s+");
			        compTypes.add(deriveCompressionType(fields[5]));           
			        
			        // An uppercase text/binary flag, the fifth field, of an entry line is taken as
			        // encryption. A single such entry sets the flag for the whole archive.
			        if( Character.isUpperCase(fields[4].charAt(0)) )
			            encryption = true;
			        
			    }
			}
			
			zipInfoListProcess.waitFor();
			
			
			// Run `unzip -Z -v <zipfile>` to get verbose info and ultimately file version
			float versionFloat = 0;
			String versionString = null;
			Process zipInfoProcess = new ProcessBuilder(unzipCmd,ZIPINFO_OPT,VERBOSE_OPT,zipFile.getPath()).redirectError(DISCARD).start();
			zipInfoReader =  new BufferedReader(new InputStreamReader(zipInfoProcess.getInputStream()));

			// Get highest file version over all entries
			String line = null;
			// The colon search begins at the phrase length minus one, counted from the start of
			// the line. If no colon is found, the text after that length is used instead.
			int colonSearchStart = FILE_VERSION_STR.length() - 1;
			while( (line = zipInfoReader.readLine()) != null) {
		          
			    if (line.indexOf(FILE_VERSION_STR) >= 0) {

					   // grab text following colon
					   int idxColon = line.indexOf(':', colonSearchStart);
					
					   // For example, "...required to extract:   2.0" yields "2.0", which parses
					   // as 2.0.
					   int idx = (idxColon >= 0) ? (idxColon + 1) : FILE_VERSION_STR.length(); 
					   if (line.length() > idx) {
					       
					       String fileVersionStr = null;
					       
					       try {
					           
					           // read in file version and convert into a float
					           fileVersionStr = line.substring(idx).trim();
					           
					           if( StringUtils.isNotBlank(fileVersionStr) ) {
					               float fileVersionFloat = Float.parseFloat(fileVersionStr);
					               // Keeps the highest version across all entries. It stays 0 when
					               // no entry reports one.
					               if( fileVersionFloat > versionFloat )
					                   versionFloat = fileVersionFloat;
					           }
					           
					       } catch (NumberFormatException e) {
					           // An unparsable version is logged and skipped and does not fail the
					           // parse.
					           LOG.warn("Invalid version number: " + fileVersionStr);
					       } catch (Exception e) {
					           LOG.warn("Error version extraction: " + e.getMessage(), e);
					       }
					   }					   
			    }
			}

			zipInfoProcess.waitFor();
			
		          
		    String encryptionValue = (encryption) ? "True" : "False";
		    _propList.add(new Property("Encryption", PropertyType.STRING, encryptionValue));
		    // Set order is not defined, so "[deflate, store]" may also print as "[store,
		    // deflate]".
		    _propList.add(new Property("CompressionType", PropertyType.STRING, compTypes.toString()));
		    
		    // Generate version string
		    int wholeVersion = (int)versionFloat;
            // Keeps one decimal digit, rounded: 2.0 gives "2.0", 4.6 gives "4.6", and no reported
            // version gives "0.0".
            versionString = Integer.toString(wholeVersion) + "." +
                            Integer.toString(Math.round((versionFloat - wholeVersion) * 10));
            
            // Set as well-formed and valid - set version.
		    if( zipInfoProcess.exitValue() == 0 ) {
	    	  info.setWellFormed(true);
	    	  info.setValid(true);
	    	  info.setVersion(versionString);
		    }	    	         

    	} catch(Exception e) {
		    
		    // The trace goes to standard error in addition to the message on the RepInfo.
		    e.printStackTrace();
		    
    		info.setMessage(new ErrorMessage(e.getMessage()));
    		info.setWellFormed(false);
    		return 0;
    		
    	} finally {
    	
    	    // Close readers
      		if( unzipReader != null )
    			try {  unzipReader.close(); } catch( Exception e ) { }
    		if( zipInfoListReader != null )
    		    try { zipInfoListReader.close(); } catch( Exception e ) { }
    		if( zipInfoReader != null )
    		    try { zipInfoReader.close(); } catch( Exception e ) { }
    		if( testReader != null )
    		  try { testReader.close(); } catch( Exception e ) { }
    	}
        
        // Check for abort request
        if (_je != null && _je.getAbort()) {
            return 0;
        }

        info.setProperty(_metadata);
        if (info.getWellFormed() == RepInfo.TRUE) {
            
            info.setMimeType(_mimeType[0]);
            // Reported as a string, for example "3".
            _propList.add(new Property("EntryCount", PropertyType.STRING, Long.toString(entries)));
            
            // Retrieve computed checksums
            if (_ckSummer != null) {
                info.setChecksum(new Checksum(_ckSummer.getCRC32(),
                                              ChecksumType.CRC32));
                String md5 = _ckSummer.getMD5();
                if (md5 != null) {
                    info.setChecksum(new Checksum(md5, ChecksumType.MD5));
                }
                
                String sha1 = _ckSummer.getSHA1();
                if (sha1 != null) {
                    info.setChecksum(new Checksum(sha1, ChecksumType.SHA1));
                }
            }
        }

        return 0;
    }
    
    /** Initialize module options before parsing. */
    protected void initParse()
    {
        super.initParse();    
    }
    
    /**
     * Returns the text value for the compression type
     */
    private String deriveCompressionType(String compressType) {
      
        String type = null;
        
        // Compares the four-character tag taken from the listing. Prefix tests catch the variants
        // of the deflate, implode and reduce tags. Any other tag gives null, which still goes into
        // the set.
        if( "stor".equals(compressType) ) // stored (no compression)
            type = METHOD_STORE;
        else if( "shrk".equals(compressType) )
            type = METHOD_SHRINK;
        else if( "tokn".equals(compressType) )
            type = METHOD_TOKENIZE;
        else if( compressType.startsWith("def") )
            type = METHOD_DEFLATE;
        else if( compressType.startsWith("i") )
            type = METHOD_IMPLODE;
        else if( compressType.startsWith("re") )
            type = METHOD_REDUCE;
      
        return type;    
    }    
  
}
