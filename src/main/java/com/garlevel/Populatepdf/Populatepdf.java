/*
 * Fills the AcroForm fields of a PDF template from a field-name-to-value map and writes a
 * flattened copy to an output path. main turns command-line arguments of the form field=value into
 * that map, configures log4j and calls ProcesspdfFile. ProcesspdfFile reads the template with
 * PdfReader, sets each field that has a non-empty value through a PdfStamper, and closes the
 * stamper to write the result. Failures come back as a status in the returned two-element array
 * instead of as exceptions.
 */
package com.garlevel.Populatepdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Populatepdf {

	/**
	 * Shared by both methods; most info messages depend on GENERATELOG, but the ones in the catch
	 * blocks are always logged.
	 */
	private static Logger PDFlogger = Logger.getLogger(Populatepdf.class.getName());
	
	
	public static void main(String[] args) {
		if(args.length<2){
			System.out.println("Usage: Populatepdf <template.pdf> <output.pdf> [field=value ...]");
			return;
		}
		HashMap<String, String> HtemData=new HashMap<String, String>();
		// Arguments from index 2 on are split at the first '=', so "a=b=c" maps key a to "b=c".
		for(int i=2;i<args.length;i++){
			int eq=args[i].indexOf('=');
			HtemData.put(args[i].substring(0,eq),args[i].substring(eq+1));
		}
		BasicConfigurator.configure();
		// Logging is always on when the tool runs from the command line.
		String Output[]=ProcesspdfFile(true,args[0],HtemData,args[1]);
		System.out.println(Output[0]);
		System.out.println(Output[1]);
	}

	/**
	 * Returns {status, path}. Status is "0" on success and "-1" if any step threw. Path is filled
	 * only on success.
	 */
	public static String[] ProcesspdfFile(boolean GENERATELOG,String TemPdfFile,HashMap<String, String>HtemData,String OutputPdfFile){
	String Output[]=new String[2];
	Output[0]="0";
	Output[1]="";
	String spath="NO_PATH";
	FileOutputStream fos=null;
	if(GENERATELOG)
		PDFlogger.info("Populatepdf utility started");
	if(GENERATELOG)
		PDFlogger.info("Populatepdf: Started the population for file="+TemPdfFile);
		System.out.println(TemPdfFile);
		if(GENERATELOG)
			PDFlogger.info("Populatepdf: processing started for file name="+TemPdfFile);
		if(GENERATELOG)
			PDFlogger.info("**************File Name="+TemPdfFile+"**************");
		try{
		
			PdfReader reader = new PdfReader(TemPdfFile);
			// spath is returned as the output path only if the status is still "0" at the end.
			spath=OutputPdfFile;
			fos=new FileOutputStream(spath);
			PdfStamper stamper = new PdfStamper(reader,fos);
			AcroFields form = stamper.getAcroFields();
			
			try{
				String sValue="";
				
				 Set<String> fields = form.getFields().keySet();
				 for (String key : fields) {
				 
					 if(GENERATELOG)
					  PDFlogger.info("Populatepdf: File Name="+TemPdfFile +" key="+ key + ": "+form.getField(key));
				 
				 try{
						sValue=HtemData.get(key);
				 }catch(Exception ex){
					 System.out.print("Exception----"+ex);
					 PDFlogger.info("Populatepdf:Inner Exception in extraction File Name="+TemPdfFile +"="+ex);
					 PDFlogger.info("Populatepdf:Moving File to Fail File Name="+TemPdfFile);
					 sValue="";
				 }
				 // Fields missing from the map or mapped to "" keep the template's value.
				 if(sValue==null || sValue.equals(""))
					 sValue="";
				 else{
					 if(GENERATELOG)
						 PDFlogger.info("Populatepdf:Beofore setting key="+ key + " and value="+sValue );
						 form.setField(key,sValue);
					 if(GENERATELOG)
						 PDFlogger.info("Populatepdf:After setting key="+ key + " and value="+sValue );
				 }
				 }
			
			}catch(Exception e){
				
				System.out.print("exception----"+e);
				Output[0]="-1";
				PDFlogger.info("Populatepdf: Outer Exception in extraction File Name="+TemPdfFile +"="+e);
				PDFlogger.info("Populatepdf: Moving File Name="+TemPdfFile +" to Fail Directory");
				
			}finally{

			// Runs even after a field error, so closing the stamper still writes the flattened
			// file when the status is "-1"; flattening turns the filled fields into fixed page
			// content.
			stamper.setFormFlattening(true);
			
			if(GENERATELOG)
				PDFlogger.info("Populatepdf:closing reder");
			reader.close();
			stamper.close();
			}
		
		}catch(Exception ex){
			PDFlogger.info("Populatepdf: Outer Exception in extraction File Name="+ex);
			Output[0]="-1";
			if(fos!=null)
				try{fos.close();}catch(Exception e){}
		}
		if(Output[0].equals("0"))
			Output[1]=spath;
		return Output;
	}

}
