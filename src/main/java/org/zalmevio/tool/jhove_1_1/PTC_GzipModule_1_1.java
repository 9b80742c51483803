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
import java.util.LinkedList;
import java.util.List;

/**
 * JHOVE module that judges GZIP files by running the external gzip program against the file's
 * path. A file counts as well-formed and valid only when `gzip -t` exits with status 0.
 */
public class PTC_GzipModule_1_1 extends ModuleBase
{
    /*-------------------------------------------------------------*/
    /*--- Class Variables -----------------------------------------*/
    /*-------------------------------------------------------------*/

    /** name of the module */
    private static final String NAME = "GZIP-ptc";

    /** release identifier */
    private static final String RELEASE = "1.1";

    /**  array: year, month, day */
    private static final int[] DATE = { 2006, 12, 20 };

    /**  rights year */
    private static final String RIGHTS_YEAR = "2006"; 

    /** array of supported formats */
    private static final String[] FORMAT = {"GZIP"};

    /** coverage */
    private static final String COVERAGE = "GZIP";

    /** array of MIME types */
    private static final String[] MIMETYPE = {"application/x-gzip"};

    /** wellformedness */
    private static final String WELLFORMED = null;

    /** validity */
    private static final String VALIDITY = null;

    /** representation information */
    private static final String REPINFO = null;

    /** this module's note */
    private static final String NOTE = 
	"This module uses GNU Zip for testing of GZ files.";
    
    /**
     * Path to gzip installation.
     * This is the location of your local installation as listed, e.g., by
     * <code>which gzip</code>.
     */
    private static final String GZIP_CMD = "/usr/bin/gzip";

    /** Version option for gzip */
    private static final String VERSION_OPT = "-V";
    
    /** Test option for gzip */
    private static final String TEST_OPT = "-t";
    
    /** List option for gzip */
    private static final String LIST_OPT = "-l";
    
    /** Verbose option for gzip */
    private static final String VERBOSE_OPT = "-v";

    /*
     * Compression type constants
     */
    
    private static final String METHOD_DEFLATE = "deflate";
    private static final String METHOD_COMPRESS = "compress";
    private static final String METHOD_LZH = "lzh";
    private static final String METHOD_PACK = "pack";
    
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

    /** Gzip command path */
    private String gzipCmd;

    
    public PTC_GzipModule_1_1()
    {
        super (NAME, RELEASE, DATE, FORMAT, COVERAGE,
               MIMETYPE, WELLFORMED, VALIDITY, REPINFO, NOTE,
               PTC_Jhove_Constants.RIGHTS(RIGHTS_YEAR), false);

        initializeInstance ("Example Archive",
        	                PTC_Jhove_Constants.PORTICOAGENTTYPE,
    		                "Example Archive Service, 1 Example Road, Springfield",
    		                "+1 (555) 010-0100",
    		                "jhove@archive.example");
    }

    public PTC_GzipModule_1_1(String name, String release, int[] date,
			             String[] format, String coverage, String[] mimeType,
			             String wellFormed, String validity, 
			             String repInfo, String note, String rights,
			             boolean checksumFlag, String vendorName,
			             AgentType vendorType, String vendorAddress,
			             String vendorTelephone, String vendorEmail)
    {
	    super (name, release, date, format, coverage, mimeType,
	       wellFormed, validity, repInfo, note, rights, checksumFlag);

	    initializeInstance (vendorName, vendorType, vendorAddress,
			        vendorTelephone, vendorEmail);
    }  
    
    /**
     * Sets the vendor, specification and signatures. It also resets the gzip path to the default,
     * so calling it after param() discards the chosen path.
     */
    protected void initializeInstance (String vendorName, AgentType vendorType, 
				       String vendorAddress, String vendorTelephone,
				       String vendorEmail)
    {
        _vendor = new Agent.Builder (vendorName, vendorType)
                .address (vendorAddress)
                .telephone (vendorTelephone)
                .email (vendorEmail).build ();

        Document doc1 = new Document ("GZIP Compression", DocumentType.REPORT);
        Agent publisher = new Agent.Builder ("GNU", AgentType.NONPROFIT)
                .address("Free Software Foundation, "
        	  	           + "51 Franklin Street, Fifth Floor, Boston, MA 02110-1301")
                .telephone("+1-617-542-5942")
                .web("http://www.gzip.org/").build();
        doc1.setPublisher(publisher);
        doc1.setDate("1996-05-01");
        doc1.setIdentifier(new Identifier("http://www.ietf.org/rfc/rfc1952.txt", IdentifierType.URL));
        _specification.add (doc1);

        ExternalSignature sig;

        // Both extensions are optional, so files without them can still reach this module.
        sig = new ExternalSignature (".gz", SignatureType.EXTENSION,
        		                      SignatureUseType.OPTIONAL);
        _signature.add (sig);

        sig = new ExternalSignature (".tgz", SignatureType.EXTENSION,
        		                      SignatureUseType.OPTIONAL);
        _signature.add (sig);

        // Set default gzip bin to linux default installation location.
        this.gzipCmd = GZIP_CMD;
    }

    
    /** Set the gzip installation path to use for testing gzip archives.
     * 
     * @param gzipBin Absolute path to desired gzip command
     */
    public void param(String gzipBin)
    {
        // A null argument keeps the current path. The path itself is not checked until parse runs
        // it.
        if( gzipBin != null )
            this.gzipCmd = gzipBin;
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
    public int parse (InputStream input, RepInfo info, int tot) throws IOException
    {
        initParse();
        info.setModule(this);
        info.setFormat(super._format[0]);
        // Starts as not well-formed and not valid, so every early exit reports failure.
        info.setWellFormed(false);
        info.setValid(false);

        // Initialize checksumming
        _ckSummer = null;
        // Checksums are computed only when a JHOVE base is set, its checksum flag is on and the
        // RepInfo holds none yet. This loop reads the input stream to its end. All later checks
        // read the file by path, so they never depend on the stream.
        if ((_je != null) && (_je.getChecksumFlag()) &&
            (info.getChecksum().size() == 0))
        {
            _ckSummer = new Checksummer();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                _ckSummer.update(buffer, 0, len);
            }
        }
        
        // Initialize property list and metadata property
        _propList = new LinkedList();
        _metadata = new Property("GZIPMetadata", PropertyType.PROPERTY,
                                 PropertyArity.LIST, _propList);

        BufferedReader extractReader = null;
        BufferedReader listReader = null;
        BufferedReader testReader = null;
        
    	try {
    	    
    		Runtime runtime = Runtime.getRuntime();
    		String readLine = null;
    		
    		
    		// run `<gzipCmd> -V`
    		Process extractProcess = runtime.exec( new String[] {gzipCmd, VERSION_OPT} );

    		// The first line of the version output carries name and version. "gzip 1.3.5" gives
    		// Extractor "gzip" and Version "1.3.5", and a line with no space gives an empty
    		// Version.
    		extractReader =  new BufferedReader(new InputStreamReader(extractProcess.getInputStream()));
    		readLine = extractReader.readLine();

    		// report version of executable
    		if (readLine != null) {
    		    
    		    String [] tokens = readLine.split(" ");
    		    String extractor = tokens[0];
    		    String version = (tokens.length > 1) ? tokens[1] : "";
    		    
    		    if (tokens.length>0 && ("gzip".equals( extractor ) || "gunzip".equals( extractor ))) {
    		        _propList.add(new Property("Extractor", PropertyType.STRING, extractor));
    		        _propList.add(new Property("Version", PropertyType.STRING, version));
    		    }
    		    else {
    		        info.setMessage(new ErrorMessage("Unrecognized output: " + readLine) );
    		    }
    		    
    		} else {
    		    // Reached when gzip printed nothing, so the message ends in "null".
    		    info.setMessage(new ErrorMessage("Unrecognized output: " + readLine) );
    		}
    		
    		// drain remaining output
    		while(readLine != null) { 
    			// Drains the rest of the version text so the child can exit before waitFor. Only
    			// standard output is read.
    			readLine = extractReader.readLine();
    		}

    		// Waiting here keeps the version run from overlapping the test run.
    		extractProcess.waitFor();
    		
    		
    		// run `<gzipCmd> -t <gzipfile>`
    	   File gzipFile = PTC_Jhove_Constants.makeFileFromUriString(info.getUri());
    		// Tests the file named by the RepInfo URI, not the input stream, which may already
    		// have been read to its end for checksums.
    		Process testProcess = runtime.exec( new String[] {gzipCmd, TEST_OPT, gzipFile.getPath() } );
    		testReader =  new BufferedReader(new InputStreamReader(testProcess.getInputStream()));
    		    		
    		// The output is discarded, since only the exit status decides the result. Reading it
    		// to the end keeps the child from stalling on a full pipe.
    		while( testReader.readLine() != null ) { }
    		
    		// waitFor must come before exitValue, which throws while the process is still running.
    		testProcess.waitFor();
    		
    	
			// test exit status
    	
			if( testProcess.exitValue() == 0 ) {

    		  
    		  // run `<gzipCmd> -v -l <gzipfile>`
    		  Process listProcess = runtime.exec(new String[] {gzipCmd, VERBOSE_OPT, LIST_OPT, gzipFile.getPath()});
    		  listReader =  new BufferedReader(new InputStreamReader(listProcess.getInputStream()));

    		  // Line 0 of the verbose listing is the column header. Each later line starts with
    		  // the method column.
    		  int readIndex = 0;
    		  String compressType = null;
    		  readLine = listReader.readLine();
    		
    		  while (readLine != null) {
   
    		    // skip the header line
    		    if( readIndex > 0 ) {
    		      
    		      String [] tokens = readLine.split(" ");
    		      
    			 
    		      // The first line whose method maps to a known name wins. An unknown method
    		      // leaves compressType null, so the next line is tried.
    		      if( compressType == null )
    		        compressType = deriveCompressionType( tokens[0] );
    		    }
    		        
    		    readLine = listReader.readLine();
    		    readIndex++;
    		  }
    		
    		  listProcess.waitFor();
    		
    		  // This property is added even when no line matched, and in that case its value is
    		  // null.
    		  _propList.add(new Property("CompressionType", PropertyType.STRING, compressType));
    		  
	    	  // Well-formed and valid are only ever set here, after a zero exit from the test run
	    	  // and a completed listing.
	    	  info.setWellFormed(true);
	    	  info.setValid(true);
	          
			}
	      
	        
		} catch( Exception e ) {
			// Any failure, such as a missing gzip binary or an interrupted wait, ends the parse
			// here. That happens before the metadata property is attached and before the abort
			// check.
			info.setMessage( new ErrorMessage(e.getMessage()));
	        info.setWellFormed(false);
	        return 0;
		}
		finally {
		
		    // Close errors are ignored so they cannot replace the result or the exception already
		    // being handled.
		    if( extractReader != null ) {
				try {
					extractReader.close();
				}
				catch( Exception e) { }
			}
			
			if( listReader != null ) {
				try {
					listReader.close();
				}
				catch( Exception e) { }
			}
		
			if( testReader != null ) {
				try {
					testReader.close();
				}
				catch( Exception e) { }
			}
			
		}
        

        // Check for abort request
        if (_je != null && _je.getAbort()) {
            return 0;
        }

        // Attached even when the test failed, so Extractor and Version still reach the report.
        info.setProperty(_metadata);
        
        if (info.getWellFormed() == RepInfo.TRUE) {
            info.setMimeType(_mimeType[0]);
            
            // A gzip stream is reported as exactly one entry.
            _propList.add(new Property("EntryCount", PropertyType.LONG, new Long(1)));
            
            // Retrieve computed checksums
            if (_ckSummer != null) {
                // Checksums are recorded only for a well-formed file, and only if they were
                // computed above.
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
        
        // Matches the truncated method names from the listing's first column; for example, "defla"
        // gives deflate. Any other text gives null.
        if( "defla".equals(compressType))
          type = METHOD_DEFLATE;
        else if( "compr".equals(compressType) )
          type = METHOD_COMPRESS;
        else if( "lzh".equals(compressType))
          type = METHOD_LZH;
        else if( "pack".equals(compressType))
          type = METHOD_PACK;
      
        return type;
    
    }
    
}
