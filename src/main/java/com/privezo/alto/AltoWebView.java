/*
 * Extends WebView to drive form fields in the loaded page and to receive data back. Calls into the
 * page name a function the page defines (setTextBox, setDropdownList, addErrorClass and others)
 * and quote their arguments with escapeJs. They run through evaluateJavascript on KitKat and
 * later, or through a javascript: URL before that. The page calls back through the bridge object
 * each constructor registers as JavaScriptInterface, which hands text to the delegate. The
 * delegate must be set before the page uses the bridge.
 */
package com.privezo.alto;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

public class AltoWebView extends WebView {
    //----- DELEGATE PROTOCOL ---------------------------------------------------------------------
    public interface AltoWebViewDelegate{
        public void altoWebViewDidReceiveMessage(String message);
        public void altoWebViewDidReceiveInputFields(AltoJSONObject inputFields);
    }
    /**
     * Receives the bridge callbacks, which run on the WebView's JavaScript bridge thread rather
     * than the main thread, so UI work there has to be posted.
     */
    public AltoWebViewDelegate delegate;
    //---------------------------------------------------------------------------------------------

    public static final int kWebField_TextBox = 1;
    /**
     * Type codes for setField and setFieldError. In setField, an unmatched value leaves the script
     * empty, so nothing runs in the page.
     */
    public static final int kWebField_CheckBox = 2;
    public static final int kWebField_CheckBoxMulti = 3;
    public static final int kWebField_DropDown_List = 4;
    public static final int kWebField_Slider = 5;


    /**
     * Only drop-down lists use the Picker variants; every other type, unknown values included,
     * gets addErrorClass or removeErrorClass. error true adds the class and false removes it; it
     * must not be null, since it is unboxed.
     */
    public void setFieldError(int type,String fieldId,Boolean error) {
        fieldId = escapeJs(fieldId);
        String codeError = "addErrorClass('"+fieldId+"')";
        String codeNoError = "removeErrorClass('"+fieldId+"')";

        switch (type) {
        case kWebField_TextBox:
            break;
        case kWebField_CheckBox:
            break;
        case kWebField_CheckBoxMulti:
            break;
        case kWebField_DropDown_List:
            codeError = "addErrorClassPicker('"+fieldId+"')";
            codeNoError = "removeErrorClassPicker('"+fieldId+"')";
            break;
        case kWebField_Slider:
            break;
        }


        String value = error ? codeError : codeNoError;
        // evaluateJavascript exists from API 19 on; earlier versions run the same code by loading
        // a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(value, null);
        } else {
            loadUrl("javascript:" + value );
        }        
    }

    public void setField(int type,String fieldId,String value) {
        // A null value is ignored and no page call is made.
        if (value == null) return;
        // escape for use inside a single-quoted JavaScript string
        value = escapeJs(value);
        fieldId = escapeJs(fieldId);
        String code = "";
        switch (type) {
            case kWebField_TextBox:
                code = "setTextBox('"+fieldId+"','"+value+"')";
                break;
            case kWebField_CheckBox:
                // Boolean.valueOf is true only for "true" in any letter case, so "1", "yes" or
                // "on" set the box to false.
                Boolean valueCheckBox = Boolean.valueOf(value);
                if (valueCheckBox) {
                    code = "setCheckBox('"+fieldId+"','true')";
                } else {
                    code = "setCheckBox('"+fieldId+"','false')";
                }

                break;
            case kWebField_CheckBoxMulti:
                code = "setCheckBoxMulti('"+fieldId+"','"+value+"')";
                break;
            case kWebField_DropDown_List:
                code = "setDropdownList('"+fieldId+"','"+value+"')";
                break;
            case kWebField_Slider:
                code = "setSlider('"+fieldId+"','"+value+"')";
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code );
        }
    }
    /**
     * Only drop-down lists use this overload. Each map's "value" and "description" become one
     * addOptionDropdownList call, and the calls are joined with semicolons into one script, so
     * three entries add three options in order. A missing key becomes the text null. Other types
     * and an empty list run an empty script.
     */
    public void setField(int type,String fieldId,ArrayList<Map<String, String>> data) {
        if (data == null) return;
        fieldId = escapeJs(fieldId);
        String code = "";
        switch (type) {
            case kWebField_TextBox:
                break;
            case kWebField_CheckBox:
                break;
            case kWebField_CheckBoxMulti:
                break;
            case kWebField_DropDown_List:
                for (Map<String, String> element: data) {
                    String value = escapeJs(element.get("value"));
                    String description = escapeJs(element.get("description"));
                    code += "addOptionDropdownList('"+fieldId+"','"+value+"','"+description+"');";
                }
                break;
            case kWebField_Slider:
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code );
        }  
    }
    // escape for use inside a single-quoted JavaScript string
    private static String escapeJs(String s) {
        // null passes through unchanged, and concatenating it writes the word null into the
        // script.
        if (s == null) return null;
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again, e.g. it's becomes it\'s. U+2028 and U+2029 are escaped because
        // they end a line inside a JavaScript string literal.
        return s.replace("\\","\\\\").replace("'","\\'")
                .replace("\n","\\n").replace("\r","\\r")
                .replace("\u2028","\\u2028").replace("\u2029","\\u2029");
    }

    /**
     * Invokes the page's getInputFields(). The page can answer through the bridge's
     * sendInputFields.
     */
    public void getInputFields() {
        String code = "getInputFields()";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code );
        }
    }
    /**
     * Runs code exactly as given, without escapeJs, so the caller must quote any values it embeds.
     */
    public void callJavascript(String code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(code, null);
        } else {
            loadUrl("javascript:" + code );
        }
    }

    //---------------------------------------------------------------------------------------------
    public AltoWebView(Context context) {
        super(context);
        // Every constructor repeats the same setup, so a view inflated from XML also gets the
        // chrome client and the bridge.
        setWebChromeClient(new WebChromeClient());

        // On API 17 and later the page can call only methods annotated with @JavascriptInterface
        // on this object.
        this.addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    public AltoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(new WebChromeClient());
        this.addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    public AltoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWebChromeClient(new WebChromeClient());
        this.addJavascriptInterface(new JavaScriptInterface(context), "JavaScriptInterface");
    }

    //JavaScript interface
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Forward a message from the web page to the delegate */
        @JavascriptInterface
        public void sendMessage(String message) {
            delegate.altoWebViewDidReceiveMessage(message);
        }

        @JavascriptInterface
        public void sendInputFields(String data) {
            try {
                // Any exception, whether building the object or inside the delegate, is only
                // logged under tag VetApp, and the call returns normally to the page.
                AltoJSONObject inputFields = new AltoJSONObject(data);
                delegate.altoWebViewDidReceiveInputFields(inputFields);
            } catch (Exception e) {
                Log.d("VetApp", e.toString());
            }
        }

    }


}
