/*
 * Checks under Robolectric which JavaScript AltoWebView sends to its page and which page calls
 * reach its delegate. The shadow WebView records the last evaluated script, so each check calls
 * one AltoWebView method and compares lastScript with the exact expected string. The page side is
 * simulated by taking the registered JavaScriptInterface from the shadow and calling its methods
 * directly.
 */
package com.privezo.alto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AltoWebViewTest {

    private AltoWebView webView;

    @Before
    public void setUp() {
        webView = new AltoWebView(RuntimeEnvironment.getApplication());
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Every call uses the field name campo, so the expected scripts differ only in the function
     * name and the value.
     */
    private void assertSetField(int type, String value, String script) {
        webView.setField(type, "campo", value);
        assertEquals(script, lastScript());
    }

    private static Map<String, String> option(String value, String description) {
        Map<String, String> option = new HashMap<>();
        option.put("value", value);
        option.put("description", description);
        return option;
    }

    @Test
    public void setFieldRunsThePageFunctionOfEachTypeWithQuotesEscaped() {
        // The apostrophe is escaped with a backslash inside the single-quoted argument, so
        // D'Angelo reaches setTextBox as one string.
        assertSetField(AltoWebView.kWebField_TextBox, "D'Angelo", "setTextBox('campo','D\\'Angelo')");
        // TRUE is sent lowercased as 'true', while si, not being true, is sent as 'false'.
        assertSetField(AltoWebView.kWebField_CheckBox, "TRUE", "setCheckBox('campo','true')");
        assertSetField(AltoWebView.kWebField_CheckBox, "si", "setCheckBox('campo','false')");
        assertSetField(AltoWebView.kWebField_CheckBoxMulti, "1,3", "setCheckBoxMulti('campo','1,3')");
        assertSetField(AltoWebView.kWebField_DropDown_List, "N", "setDropdownList('campo','N')");
        assertSetField(AltoWebView.kWebField_Slider, "8", "setSlider('campo','8')");

        ArrayList<Map<String, String>> options = new ArrayList<>();
        options.add(option("N", "Nord"));
        options.add(option("I", "Sull'isola"));
        // The list overload emits one addOptionDropdownList call per option, in list order, each
        // ended by a semicolon, and escapes quotes in descriptions as well.
        webView.setField(AltoWebView.kWebField_DropDown_List, "zona", options);
        assertEquals("addOptionDropdownList('zona','N','Nord');addOptionDropdownList('zona','I','Sull\\'isola');",
                lastScript());
    }

    @Test
    public void setFieldErrorUsesThePickerFunctionsOnlyForTheDropdown() {
        // Dropdowns use the Picker variants of the error functions; text boxes and sliders use the
        // plain ones, both when adding and when removing.
        webView.setFieldError(AltoWebView.kWebField_TextBox, "nome", true);
        assertEquals("addErrorClass('nome')", lastScript());
        webView.setFieldError(AltoWebView.kWebField_Slider, "ore", false);
        assertEquals("removeErrorClass('ore')", lastScript());
        webView.setFieldError(AltoWebView.kWebField_DropDown_List, "zona", true);
        assertEquals("addErrorClassPicker('zona')", lastScript());
        webView.setFieldError(AltoWebView.kWebField_DropDown_List, "zona", false);
        assertEquals("removeErrorClassPicker('zona')", lastScript());
    }

    @Test
    public void getInputFieldsAndCallJavascriptRunTheirScript() {
        webView.getInputFields();
        assertEquals("getInputFields()", lastScript());
        webView.callJavascript("alert('ok')");
        assertEquals("alert('ok')", lastScript());
    }

    @Test
    public void pageCallsReachTheDelegateAndFieldsThatAreNotJsonDoNot() throws Exception {
        List<Object> received = new ArrayList<>();
        webView.delegate = new AltoWebView.AltoWebViewDelegate() {
            @Override
            public void altoWebViewDidReceiveMessage(String message) {
                received.add(message);
            }

            @Override
            public void altoWebViewDidReceiveInputFields(AltoJSONObject inputFields) {
                received.add(inputFields);
            }
        };
        // The object is looked up by the name it was registered under, and its methods are then
        // called as the page would call them.
        AltoWebView.JavaScriptInterface page = (AltoWebView.JavaScriptInterface)
                shadowOf(webView).getJavascriptInterface("JavaScriptInterface");

        page.sendMessage("salvato");
        page.sendInputFields("{\"nome\":\"Mario\"}");
        // Text that is not JSON never reaches the delegate, which is why only two entries arrive.
        page.sendInputFields("not json");

        assertEquals(2, received.size());
        assertEquals("salvato", received.get(0));
        assertEquals("Mario", ((AltoJSONObject) received.get(1)).getString("nome"));
    }
}
