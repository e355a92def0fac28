/*
 * Decodes a region of a JPEG 2000 file through JPEG2KCodec, writes it as a jpg and returns an HTML
 * page that shows it. init may override the source directory and the output file from init
 * parameters. doPost first checks that the requested file resolves inside the source directory. It
 * then builds decode parameters from request parameters and calls extractImage, which encodes the
 * result with ImageIO. The static pw is shared by debugOut and both error methods; doPost is
 * synchronized and points pw at the current response before anything is logged.
 */
package com.talrabex.insight.server.support.jpeg2000;

import com.talrabex.insight.core.jpeg2000.IJPEG2KDecodeParam;
import com.talrabex.insight.core.jpeg2000.JPEG2KCodec;
import com.talrabex.insight.core.jpeg2000.JPEG2KException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Extracts a jpeg2000 and writes tile/region/resolution to a jpg file */
public class JPEG2KExtractServlet extends HttpServlet {

	/**
	 * print writer */
	public static PrintWriter pw = null;
	
	/**
	 * default location of jp2k source files path. */
	public String jp2kfilesource = "";
	
	/**
	 * default output img path */
	public String fout = "";
	
	
	/**log statement. Writes to pw if available or to system.out.*/
	public static void debugOut(String msg) { 
		// pw is null until the first doPost, so earlier messages go to standard output. Nothing
		// resets it afterwards.
		if(pw==null) {
			System.out.println(msg);
		} else {
			pw.println(msg +"<BR>");
		}
	}
	
	
	/** default get simply calls doPost. */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	
	/**
	 * Outpust debug stack trace to html page. */
	public void error(Throwable t) { 
		pw.println("<FONT COLOR=RED><pre>"); 
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		pw.println(StringEscapeUtils.escapeHtml(trace.toString()));
		pw.println("</pre></FONT><BR>");
	}
	
	public void error(String msg) { 
		pw.println("<"+"FONT COLOR=RED>" + msg + "</"+"FONT><BR>");
	}
	
	
	/* ------------------------------------------------------------ */
	/** Examines config to see if sourceDir or outDir is overriden.
	 * @throws ServletException if we fail
	 */
	public void init(ServletConfig cfg) throws ServletException {
		
		// Only values longer than one character after trimming count, so a lone "/" keeps the
		// default.
		if(cfg.getInitParameter("sourceDir")!=null && cfg.getInitParameter("sourceDir").trim().length()>1)
			jp2kfilesource=cfg.getInitParameter("sourceDir");
		// The page always shows /temp/test.jpg under the context path, so the image appears only
		// when outDir is the web app's temp folder.
		if(cfg.getInitParameter("outDir")!=null && cfg.getInitParameter("outDir").trim().length()>1)
			fout=cfg.getInitParameter("outDir") + "/test.jpg"; 
	}

	/**Just prints a separator to debug stream so you can find your test case easier.
	 * @param p parameters
	 */
	public static void debugOut(IJPEG2KDecodeParam p) { 
		JPEG2KExtractServlet.debugOut("----------------------------------------");
		JPEG2KExtractServlet.debugOut("----------------------------------------");
	}
	
	public static void extractImage(String infile, String out, IJPEG2KDecodeParam p) throws IOException, JPEG2KException { 
		FileInputStream fis = new FileInputStream(infile);
		try {
		// When the decoder returns null, no output file is opened or written.
		BufferedImage bImage = JPEG2KCodec.createJPEG2KDecoder(infile, p).decodeAsBufferedImage();
		
		if(bImage != null) {
			 FileOutputStream fos  = null;
			 fos = new FileOutputStream(out);
			 ImageOutputStream ios = null;
			 ImageWriter imgWriter = null;
			 try {

			 int jpegQuality = 15;

			 if (jpegQuality < 0)
				 jpegQuality = 0;
			 else if (jpegQuality > 100)
				 jpegQuality = 100;

			 // The setting is inverted into a compression quality: 15 gives 1 - 0.15 = 0.85. The
			 // clamp keeps frac between 0 and 1, the range setCompressionQuality accepts.
			 float frac = 1.0f - (jpegQuality / 100.0f);
			 
			 Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
			 // next() throws NoSuchElementException if no jpg writer is registered.
			 imgWriter = writers.next();
			 ios = ImageIO.createImageOutputStream(fos);
			 imgWriter.setOutput(ios);

			 JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
			 // MODE_EXPLICIT must be set first, or setCompressionQuality throws
			 // IllegalStateException.
			 jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
			 jpegParams.setCompressionQuality(frac);
			 IIOImage jpg = new IIOImage(bImage, null , null);

			 imgWriter.write(null, jpg, jpegParams);

			 ios.flush();
			 ios.close();
			 // Nulling each stream after a normal close keeps the finally block from closing it
			 // twice; that block closes only what an exception left open.
			 ios = null;
			 fos.flush();
			 fos.close();
			 fos = null;
			 } finally {
				 if (imgWriter != null)
					 imgWriter.dispose();
				 if (ios != null)
					 ios.close();
				 if (fos != null)
					 fos.close();
			 }
			 bImage.flush();
			 bImage=null;
		 }
		} finally {
		 fis.close();
		}
	}
	

	/** tells whether file lies within the directory base */
	private static boolean isWithin(File base, File file) throws IOException {
		// Canonical paths resolve ".." and links. The trailing separator stops a base of /data/jp2
		// from matching /data/jp2x/a.jp2.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}


	/** like prams.getInt, but swallows the formatExceptions */
	public static int parseInt(String str, int defaultVal) {
		int res = defaultVal;
		try {
			// Null or non-numeric input throws here, so parseInt("abc", 100) returns 100.
			res = Integer.parseInt(str);
		}catch(Exception ex) {
			
		}
		return res;
	}
	
	
	/**
	 * Decodes the requested region and resolution of a jpeg2000 source file
	 * into the test jpg and shows it on an html page. */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html; charset=UTF-8");
	 	pw=response.getWriter();
		pw.println("<"+"HTML><"+"HEAD></"+"HEAD><"+"BODY bgcolor=\"WHITE\">");
		pw.println("java.library.path: " + System.getProperty("java.library.path"));
		pw.println("<hr>");
		// Removing the last run's image first means a failed decode cannot show a stale picture.
		new File(fout).delete();
		try { 
			JPEG2KCodec.configure();
			
			String src ="sample.jp2"; //this is the base name.  It gets prefixed with jp2kfilesource path.
			
			if(request.getParameter("src")!=null && request.getParameter("src").length()>1)
				src = request.getParameter("src");
			
			String sourceFile = jp2kfilesource + "/" + src;
			// A src of "../other.jp2" resolves outside the base and ends on the error page.
			if (!isWithin(new File(jp2kfilesource + "/"), new File(sourceFile)))
				throw new IOException("Source file is not within the source directory.");
			String fout = this.fout; 
			int reductionCount = parseInt(request.getParameter("lrf"),0);
			int regionTop = parseInt(request.getParameter("y"),0); 
			int regionleft = parseInt(request.getParameter("x"),0); 
			int regionHeight = parseInt(request.getParameter("h"),100); 
			int regionWidth = parseInt(request.getParameter("w"),100); 
			// With all defaults the region string is "{0,0},{100,100}": top then left, then height
			// then width.
			String region = "{" + regionTop + "," + regionleft + "}" +
							 ",{" +regionHeight+ "," + regionWidth + "}";  
			JPEG2KExtractServlet.debugOut("input: " + StringEscapeUtils.escapeHtml(sourceFile) + "  output=" + fout);
			
			IJPEG2KDecodeParam p = JPEG2KCodec.getDefaultJPEG2KDecodeParam();
			p.setLevelReductionFactor(reductionCount);
			p.setRegion(region);
							
			extractImage(sourceFile, fout, p);
		} catch(Throwable t) { 
			// Any failure is written to the server log and to the page, and the page still ends
			// with the image tag.
			t.printStackTrace(); 
			error(t); 
		}
		pw.println("<h4>TEST IMAGE</h4>");
		pw.println("<img src=\""+request.getContextPath()+"/temp/test.jpg\">");
		pw.println("</BODY></HTML>");
	}
}
