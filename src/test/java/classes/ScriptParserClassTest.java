/*
 * Tests ScriptParserClass by writing sample files into a temporary folder, running its folder
 * scan, and reading back the PDF report from OutputResult.pdf in the working directory. scan
 * writes the files and hands the folder to report, which runs the scan and extracts the text of
 * every page. The tests check that flagged expressions are listed per page with their line
 * numbers, and cover clean pages, folders without .page files, and a missing folder.
 */
package classes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptParserClassTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  //Writes the given files (name, content, name, content...), scans the folder and returns the text of the report.
  private String scan(String... namesAndContents) throws Exception {
    // The folder name is fixed, so each test can call scan only once.
    File folder = temp.newFolder("pages");
    // Arguments are read in name and content pairs, so an odd count throws on the missing content.
    for (int i = 0; i < namesAndContents.length; i += 2) {
      Files.write(new File(folder, namesAndContents[i]).toPath(),
          namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
    }
    return report(folder);
  }

  //Scans the folder and returns the text of the report.
  private String report(File folder) throws Exception {
    new ScriptParserClass().listFilesForFolder(folder);
    PdfReader reader = new PdfReader("OutputResult.pdf");
    StringBuilder text = new StringBuilder();
    // PdfReader numbers pages from 1, and a newline separates the pages so the last and first
    // lines of adjacent pages do not join.
    for (int page = 1; page <= reader.getNumberOfPages(); page++) {
      text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
    }
    reader.close();
    return text.toString();
  }

  @Test
  public void reportsEachUnsupportedExpressionWithItsLineInEveryPage() throws Exception {
    String text = scan(
        "First.page", "<apex:page>\n<SCRIPT>window.open('/x')\n</apex:page>",
        "Second.page", "<apex:vote>\n<apex:tabPanel id=\"t\">\n",
        "notes.txt", "<apex:flash>");
    // The count is 2 because notes.txt is not a .page file.
    assertTrue(text.contains("Number of analysed files:  2"));
    assertTrue(text.contains("Scanned File: First.page"));
    // The input has SCRIPT in upper case, but the report is expected to show it in lower case.
    assertTrue(text.contains("Error on line 2; unsupported expression ==> <script>"));
    assertTrue(text.contains("Error on line 2; unsupported expression ==> window."));
    assertTrue(text.contains("Error on line 1; unsupported expression ==> <apex:vote>"));
    assertTrue(text.contains("Error on line 2; unsupported expression ==> <apex:tabpanel>"));
    // The tabPanel tag must be reported whole and not as a shorter apex:tab match.
    assertFalse(text.contains("==> <apex:tab>"));
    assertFalse(text.contains("notes.txt"));
    assertFalse(text.contains("<apex:flash>"));
  }

  @Test
  public void cleanPagesAreReportedCompatible() throws Exception {
    String text = scan("Clean.page", "<apex:page lightningStylesheets=\"true\">\n</apex:page>");
    assertTrue(text.contains("The scanned Visualforce pages are compatible with Lightning Experience!"));
    assertFalse(text.contains("Scanned File"));
  }

  @Test
  public void folderWithoutPagesReportsNoneFound() throws Exception {
    String text = scan("readme.txt", "<script>");
    assertTrue(text.contains("No visualforce pages have been found in the target org."));
  }

  @Test
  public void missingFolderReportsNoneFound() throws Exception {
    // This folder is never created.
    String text = report(new File(temp.getRoot(), "missing"));
    assertTrue(text.contains("No visualforce pages have been found in the target org."));
  }
}
