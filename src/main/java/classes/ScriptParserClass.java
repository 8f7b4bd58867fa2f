package classes;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Section;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Description: This is a utility class that helps to find and display all the Visualforce compabitlity issues related to Lightning.
 * */
public class ScriptParserClass {

  private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 24, Font.BOLD);
  private static Font fileFont = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
  private static Font redFont = new Font(Font.FontFamily.TIMES_ROMAN, 16, Font.BOLD,BaseColor.RED);

  private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
      Font.BOLD);
  private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 12,
      Font.BOLD);
  
  //Instantiate variables of the class
  private static String DEST = "OutputResult.pdf";
  /**
   * This path is resolved against the working directory the program is started from.
   */
  final static File folder = new File("src/salesforce_downloads/pages");

  //Program entry point
  public static void main(String[] args) throws DocumentException, IOException {
    new ScriptParserClass().listFilesForFolder(folder);
  }  
  
  //Description: This method is used to create the Pdf file based on input parameters
  //Inputs:
         //resultsMap: <Visualforce page, <list of issues>, ...>
         //checkError: Indicates whether at least one visualforce page has one or more error
         //numberOfScannedFiles: Indicates the number of scanned visualforce pages.
  public void createPdf(Map<String, Multimap<Integer,String>> resultsMap, boolean checkError, int numberOfScannedFiles)
      throws IOException, DocumentException {
    
    Document document = new Document();
    // The output path is relative to the working directory, and an existing file there is
    // overwritten.
    PdfWriter.getInstance(document, new FileOutputStream(DEST));
    document.open();
    addMetaData(document);
    addTitlePage(document, numberOfScannedFiles, checkError);
    // Chapters are written only if some page matched; otherwise the PDF holds the title page
    // alone.
    if(checkError){
      addContent(document, resultsMap);
    }
    document.close();
  }
  //Description: This method is used to display the content of the generated Pdf.
  private static void addContent(Document doc, Map<String, Multimap<Integer,String>> resultsMap)
      throws DocumentException {
    
    int cpt = 0;
    for (Map.Entry<String, Multimap<Integer, String>> outerMapEntry : resultsMap.entrySet()) {
      // Chapters are numbered from 1 in HashMap iteration order, which is not sorted by file name.
      cpt++;
      Anchor anchor =
          new Anchor("Scanned File: " + outerMapEntry.getKey(), fileFont);
      anchor.setName("Scanned Filed");
      //Second parameter is the number of the chapter
      Chapter chPart = new Chapter(new Paragraph(anchor), cpt);
      
      Section subSection = chPart.addSection("List of issues");
      for (Map.Entry<Integer, String> innerEntry : outerMapEntry.getValue().entries()) {
        subSection.add(new Paragraph("- Error on line " + innerEntry.getKey()
            + "; unsupported expression ==> " + innerEntry.getValue()));
      }
      doc.add(chPart);
    }   
  }
  
  //Description: This method is used to add the empty line within the document
  private static void addEmptyLine(Paragraph paragraph, int number) {
    for (int i = 0; i < number; i++) {
      paragraph.add(new Paragraph(" "));
    }
  }
  //Description: This method is used to add and configure the Pdf Title
  private static void addTitlePage(Document doc, int numberOfFiles, boolean checkError)
      throws DocumentException {
    Paragraph preface = new Paragraph();
    // We add one empty line
    addEmptyLine(preface, 1);
    // Lets write a big header
    preface.add(new Paragraph("Visualforce Scan Result", catFont));
    addEmptyLine(preface, 2);
    // Will create: Scan Date: <current date>
    preface.add(new Paragraph("Scan Date: " + new Date(), smallBold));
    addEmptyLine(preface, 1);
    // Zero scanned files always takes the else branch, and checkError is always false in that
    // case.
    if(numberOfFiles > 0){
      preface.add(
          new Paragraph("Number of analysed files:  " + numberOfFiles, redFont));
      addEmptyLine(preface, 2);
      if(checkError){
        preface.add(new Paragraph(
            "This document shows the errors that have been found on the scanned visualforce pages. Please, go to the next page.",
            subFont));
      }
      else{
        preface.add(new Paragraph(
            "The scanned Visualforce pages are compatible with Lightning Experience!",
            subFont));
      }
    }
    else{
      preface.add(new Paragraph(
          "No visualforce pages have been found in the target org.",
          redFont));
    }
    doc.add(preface);
  }
  //Description: This method is used to add the metadat (i.e., creator name and so on) to the Pdf file.
  private static void addMetaData(Document doc) {
    doc.addTitle("Scanning Results");
    doc.addSubject("Scan visualforce pages");
    doc.addKeywords("visualforce, tags, errors");
    doc.addAuthor("Lightning COE Toolkit");
    doc.addCreator("Lightning COE Toolkit");
  }
  
  /*Description: This method is the core method. It basically scan and test each single line in each files.
     * The main logic of the method is :
     *   - First list all the files in the source directory.
     *   - Then each single file is read "by line"
     *   - For each line, apply the search logic on that line, to seek the presence of one of the words under our radar. 
     *   - Save the found keyword in some structure, indicating the line number plus the keyword.
  */
  public void listFilesForFolder(final File folder) throws IOException, DocumentException {
    
    String[] wordsToSearch =
        new String[] {"<apex:iframe>", "<apex:canvasapp>", "<iframe>", "showheader=\"false\"", "<apex:relatedlist>", "sforce.one",
                      "$api.session_id", "getsessionid()", "window.", "href", "<apex:includescript>", "<script>",
                      "<analytics:reportchart>", "<apex:detail>", "<apex:emailpublisher>", "<apex:enhancedlist>",
                      "<apex:flash>", "<apex:inputfield>", "<apex:listviews>", "apex:localcallpublisher", "<apex:scontrol>",
                      "<apex:sectionheader>", "<apex:selectlist>", "<apex:tabpanel>", "<apex:tab>", "<apex:vote>"};

    int lineNumber = 0;//Intance that keeps track of the line number in a file.
    int numberOfScannedFiles = 0;
    boolean checkError = false;
    final Map<String, Multimap<Integer, String>> map = new HashMap<String, Multimap<Integer, String>>();//final Map instance that describes the output results
    //Browse the files of the source directory.
    File[] files = folder.listFiles();
    // listFiles returns null when the folder is missing or is not a directory. The empty array
    // then leaves zero scanned files, and the report says no pages were found.
    for (final File fileEntry : files != null ? files : new File[0]) {
      //We are interested by only Visualforce pages, so we filter by file of extension .page
      if (fileEntry.getName().endsWith(".page")) {
        // Every page is counted and stored even when it has no matches, so whenever any page has
        // an issue, clean pages still get a chapter with an empty issue list.
        numberOfScannedFiles++;
          //Take out the stream from the current visualforce file under view 
        Multimap<Integer,String> errorsMap = ArrayListMultimap.create();
        FileInputStream fis = new FileInputStream(fileEntry);
        //read the stream by line
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line = null;
        while ((line = br.readLine()) != null) {
          lineNumber += 1;
          //Current line under scan
          for (String word : wordsToSearch) {
            // The line is lowercased before matching, so every search word must be written in
            // lowercase or it can never match.
            if (isContain(line.toLowerCase(), word)) {
              checkError = true;
              // One line may match several words, and the multimap keeps each one as a separate
              // entry under the same line number.
              errorsMap.put(lineNumber,word);
            }
          }
        }
        // The counter is shared across files, so it is reset here to make each file's numbering
        // start again at 1.
        lineNumber = 0;
        map.put(fileEntry.getName(), errorsMap);
        br.close();
      }
    }
    //Create the Pdf
    createPdf(map,checkError,numberOfScannedFiles);
  }

  /*Description: This method is used to search a pattern (in our case the Lightning compability related issues.)
       Parameters:
           source: phrase that will be tested
           subItem: phrase that will be used to found the occurence in the source. A tag such as <apex:tab> also
                    matches when it has attributes or closes itself (<apex:tab label="x">, <apex:tab/>).
       Return:
           Boolean: true is the subItem is found in the source, otherwise, return false.
  */
  private static boolean isContain(String source, String subItem) {
    // A search word ending in ">" loses that bracket and must then be followed by whitespace, "/",
    // ">" or the end of the line. So "<apex:tab>" matches "<apex:tab label=\"x\">" and
    // "<apex:tab/>" but not "<apex:tabpanel>". Other words match anywhere as plain text, and
    // Pattern.quote keeps "$", "." and "(" literal.
    String pattern = subItem.endsWith(">")
        ? Pattern.quote(subItem.substring(0, subItem.length() - 1)) + "([\\s/>]|$)" : Pattern.quote(subItem);
    Pattern p = Pattern.compile(pattern);
    Matcher m = p.matcher(source);
    return m.find();
  }
}
