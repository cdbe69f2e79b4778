/*
 * Shows the terms text built from an XML document fetched from a portal. onCreate asks
 * PortalInterface for the document and passes termsHandler, which walks the document's elements in
 * order and appends a styled TextView to termsContainer for each LargeHeader, Header or Paragraph
 * element. Other element names are skipped, and a null document shows an error alert instead of
 * content.
 */
package dk.velrilia.projects.nt.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.onlinedata.PortalInterface;

import dk.velrilia.projects.nt.R;
import dk.velrilia.projects.nt.errorhandler.ErrorHandler;
import dk.velrilia.projects.nt.ui.HeaderController;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TermsActivity extends BaseActivity {

	private static final String TERMS_URL = "http://portal.example/_editor_content/root/terms/ntxml/draft/terms.xml";
	private LinearLayout termsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_view);

        HeaderController header = (HeaderController)this.findViewById(R.id.terms_header);
        header.setTitle( getString(R.string.terms) );
        
        termsContainer = (LinearLayout)findViewById(R.id.terms_container);
		
		PortalInterface portalInterface = new PortalInterface();
		// The system property portal.terms.url overrides the address, and TERMS_URL is used when
		// the property is not set.
		portalInterface.getTerms(System.getProperty("portal.terms.url", TERMS_URL),termsHandler);
	
    
    }
   
    /**
     * Created on the main thread with the activity, so handleMessage adds the views on the UI
     * thread.
     */
    Handler termsHandler = new Handler() { 
        public void handleMessage(Message m) {  	
  
        	Document doc = (Document) m.obj;
        	// No document when the portal could not be reached or its answer not read.
        	if (doc == null) {
        		ErrorHandler.launchFancyAlertWithoutErrorCode(getString(R.string.error), getString(R.string.err1006), TermsActivity.this);
        		return;
        	}
        	
    		// "*" matches every descendant element in document order, so nested matches are each
    		// added, and getTextContent of an outer element also includes the text of its
    		// descendants.
    		NodeList nodes = doc.getDocumentElement().getElementsByTagName("*");
    		for (int i=0; i<nodes.getLength(); i++) {
    			Element e = (Element)nodes.item(i);
    			
    			// Element names are matched without regard to case, so "header" and "HEADER" both
    			// count as Header.
    			if ("LargeHeader".equalsIgnoreCase(e.getNodeName())) {
    				// The element's whole text is used: empty when it has none.
    				termsContainer.addView(createLargeHeader(e.getTextContent()));
    				
    			} else if ("Header".equalsIgnoreCase(e.getNodeName())) {
    				termsContainer.addView(createHeader(e.getTextContent()));
    				
    			} else if ("Paragraph".equalsIgnoreCase(e.getNodeName())) {
    				termsContainer.addView(createpParagraph(e.getTextContent()));
    			}
    		}
        };
    };
    
    /**
     * Factory method for creating a large header
     * @param text header text
     * @return large header view
     */
    private View createLargeHeader(String text) {
    	// Full width with a 5 px bottom margin and no top margin, unlike createHeader.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	params.setMargins(0, 0, 0, 5);
    	
    	TextView header = new TextView(getBaseContext());
    	header.setLayoutParams(params);
    	header.setText(text);
    	header.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
    	header.setTextColor(getResources().getColor(R.color.textblue));
    	header.setTypeface(null, Typeface.BOLD);
    	
    	return header;
    }

    /**
     * Factory method for creating a header
     * @param text header text
     * @return header view
     */
    private View createHeader(String text) {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	// The 20 px top margin separates a section header from the paragraph above it.
    	params.setMargins(0, 20, 0, 5);
    	
    	TextView header = new TextView(getBaseContext());
    	header.setLayoutParams(params);
    	header.setText(text);
    	header.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
    	header.setTextColor(getResources().getColor(R.color.textblue));
    	header.setTypeface(null, Typeface.BOLD);
    	
    	return header;
    }
    
    /**
     * Factory method for creating a text paragraph
     * @param text paragraph text
     * @return paragraph view
     */
    private View createpParagraph(String text) {
    	
    	// Replace escaped line breaks with html line breaks
    	String s = text.replaceAll("\\\\n", "<br>");
    	
    	// No layout params are set, so the container's defaults apply.
    	TextView paragraph = new TextView(getBaseContext());
    	paragraph.setTextColor(getResources().getColor(R.color.black));
    	paragraph.setText(Html.fromHtml(s));
    	paragraph.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
    	
    	return paragraph;
    }
}
