package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import com.brimerex.installs.models.formModel.Block;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Panel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter for Equipment pick up form
 */
public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {

    /**
     * Panels of the form being shown. Dropdown handlers search these for the section that holds a
     * question and rebuild the page from them.
     */
    Panel[] panels;

    private Form currentForm;

    /*
    Name of the Shared Preferences file that holds the saved form data.
     */
    private String savedFormDataKey;

    /**
     * Set by spinnerSelect to the panel that holds the matching section id.
     */
    int panel_index;

    /**
     * Zero-based index of that section. It is taken from the section's position, which counts from
     * 1.
     */
    int section_index;

    int position;

    /**
     * Block position of the question whose hidden state a dropdown answer switches.
     */
    int depending_position;

    LinearLayout layout;

    View view1;

    /**
     * Activity used to build every view and to open the saved-data preferences.
     */
    public static Activity mContext;

    /**
     * Layout that is emptied and refilled whenever a dropdown answer shows or hides a section.
     */
    View rootLinearLayout;

    boolean isedittextetxt;

    /**
     * Positions of the dropdown blocks whose answer matched their dependent section. The list is
     * saved under "blockpositionarraydropdown" so it lasts across rebuilds.
     */
    ArrayList<Integer> blockpositionlistDropDown = new ArrayList<>();

    /**
     * Fragment that renders the questions of the form.
     */
    @SuppressLint({"Registered", "ValidFragment"})
    public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        // Adds a prompt label and a single-line text field for blocks[i]. A saved answer is shown
        // again, and every change is written back to the preferences. When iteration is above 0,
        // each key gets an "(iteration)" prefix, so iteration 2 of key "abc" is stored as
        // "(2)abc".
        public void renderTextBox(final Block[] blocks, final int i,
                                   final LinearLayout linearLayout,
                                   final int iteration,
                                   final SharedPreferences.Editor formDataEditor,
                                   Boolean is_multiSection) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            linearLayout.addView(textView);
            final EditText editText = new EditText(mContext);
            // Client SKU prompts take numbers only. Both spellings are checked.
            if (blocks[i].getQuestion().getPrompt().equalsIgnoreCase("client SKUu?") || blocks[i].getQuestion().getPrompt().equalsIgnoreCase("client SKU?")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }

            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);

            editText.setBackgroundResource(R.drawable.dropdown_border);

            editText.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams1.setMargins(0, 0, 0, 50);
            editText.setLayoutParams(layoutParams1);
            editText.setPadding(10, 10, 10, 10);
            editText.setHint("Please answer here");
            //add a tag for the required views so that it will be
            //easier to figure out which one is the required field
            if (blocks[i].getQuestion().getRequired()) editText.setTag("required");
            linearLayout.addView(editText);

            //get the saved data if exists and display it on the screen
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);
            // Index 0 of the key list is the main storage key. A two-part list also names the
            // combined key used for notes.
            final String key_list[] = blocks[i].getQuestion().getKey();

            // Two-part keys hold the saved "notes" answer under the whole key list
            String multicheckfile;

            // The combined key is the printed array. Keys {"a","b"} become "[a, b]", or "(2)[a,
            // b]" in iteration 2. Only a question whose prompt is "notes" shows this value.
            if (key_list.length == 2) {
                if (iteration > 0) {
                    multicheckfile = sharedPref.getString("(" + iteration + ")" + Arrays.toString(key_list), "");
                } else {
                    multicheckfile = sharedPref.getString("" + Arrays.toString(key_list), "");
                }
                if (multicheckfile.length() != 0 && blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                    editText.setText(multicheckfile);
                }
            }


          /*
            Get the saved data
          */
            String saved_key;
            String cachedData;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                cachedData = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                cachedData = sharedPref.getString(saved_key, "");
            }
            if (cachedData.length() != 0) {

                // The main key can hold answers written by choice controls. These values are kept
                // out of the text field so that a choice does not show up as typed text.
                if (!cachedData.equalsIgnoreCase("yes") && !cachedData.equalsIgnoreCase("no") &&
                        !cachedData.equalsIgnoreCase("Not Received") && !cachedData.equalsIgnoreCase("Picked up")
                        && !cachedData.equalsIgnoreCase("true") && !cachedData.equalsIgnoreCase("false")) {
                    editText.setText(cachedData);
                }

            }

            // A second copy of the notes answer is stored here, under the main key plus
            // ",saved_data".
            final String saved_data_key;
            if (iteration > 0) {
                saved_data_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0] + ",saved_data";
            } else {
                saved_data_key = blocks[i].getQuestion().getKey()[0] + ",saved_data";
            }


            // The listener needs a final copy of the key. saved_key is assigned in two branches,
            // so it cannot be final itself.
            final String finalSaved_key = saved_key;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Notes answers go to both the combined key and the ",saved_data" key. Any
                    // other prompt goes to the main key. Each commit writes to disk at once on
                    // every keystroke, so the stored value always matches the field.
                    if (blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                        String multicheckfile;
                        if (iteration > 0) {
                            multicheckfile = "(" + iteration + ")" + Arrays.toString(key_list);
                        } else {
                            multicheckfile = "" + Arrays.toString(key_list);
                        }

                        formDataEditor.putString(multicheckfile, editText.getText().toString());
                        formDataEditor.commit();
                        formDataEditor.putString(saved_data_key, editText.getText().toString());
                        formDataEditor.commit();
                    } else if (!blocks[i].getQuestion().getPrompt().equalsIgnoreCase("notes")) {
                        formDataEditor.putString(finalSaved_key, editText.getText().toString());
                        formDataEditor.commit();
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Adds a prompt label and a four-line scrolling text area for blocks[i]. It saves and
        // restores the text under the same main key scheme as renderTextBox. Saved values are
        // shown here without filtering.
        public void renderTextarea(final Block[] blocks, final int i,
                                    final LinearLayout ll, final int iteration,
                                    final SharedPreferences.Editor editor,
                                    Boolean is_multisection) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            ll.addView(textView);


            final EditText editText = new EditText(mContext);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setGravity(Gravity.TOP);
            editText.setScroller(new Scroller(mContext));
            editText.setVerticalScrollBarEnabled(true);
            editText.setMovementMethod(new ScrollingMovementMethod());
            editText.setLines(4);
            // While a finger is on the area, the parent is stopped from taking the gesture, so the
            // text scrolls instead of the list around it. Releasing on ACTION_UP hands scrolling
            // back. Returning false keeps normal cursor and focus handling.
            editText.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (v == editText) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            isedittextetxt = true;
                        }
                    }
                    return false;
                }
            });
            editText.setBackgroundResource(R.drawable.dropdown_border);
            editText.setPadding(5, 5, 5, 5);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 0, 0, 50);
            editText.setLayoutParams(lp);
            editText.setPadding(10, 10, 10, 10);
            editText.setHint("Please answer here");
            if (blocks[i].getQuestion().getRequired()) editText.setTag("required");
            ll.addView(editText);
            //get the saved data if exists and display it on the screen
            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);
          /*
            Get the saved data
          */
            String saved_key;
            String saved_data;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            }
            if (saved_data.length() != 0) {
                editText.setText(saved_data);
            }

            final String finalSaved_key1 = saved_key;

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editor.putString(finalSaved_key1, editText.getText().toString());
                    editor.commit();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Adds a prompt label and a spinner for blocks[i], and restores the saved choice. A choice
        // made by the user can save flags that show or hide sections, then rebuild the whole page.
        public void renderDropdown(final Block[] blocks, final int i,
                                    final LinearLayout ll, final int iteration,
                                    final SharedPreferences.Editor editor, Boolean is_multiSection
                , final String section_id, String current_key, final String depended_next_question,
                                    String depdend_question_id,
                                    String containsonlyTricolor) {
            //Set the question description/details
            TextView textView = new TextView(mContext);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setText(blocks[i].getQuestion().getPrompt());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );


            layoutParams.setMargins(5, 0, 0, 10);
            textView.setLayoutParams(layoutParams);
            ll.addView(textView);

            //create a linear layout for the spinner ans set its parms
            LinearLayout linearLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            ll_params.setMargins(0, 0, 0, 50);
            linearLayout.setLayoutParams(ll_params);
            linearLayout.setBackgroundResource(R.drawable.dropdown_border);

            //create a spinner
            final Spinner spinner = new Spinner(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(10, 10, 10, 10);
            spinner.setLayoutParams(params);

            ArrayList<String> spinnerValues = new ArrayList<>();
            HashMap<String, String>[] options = blocks[i].getQuestion().getOptions();

            // Entry 0 is blank, so the first real option sits at index 1. A question with no saved
            // answer shows no choice.
            spinnerValues.add("");
            for (int x = 0; x < options.length; x++) {
                spinnerValues.add(options[x].get("prompt"));
            }
            //Create adapter for the spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    mContext, android.R.layout.simple_spinner_item, spinnerValues
            );
            dataAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
            );
            spinner.setAdapter(dataAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //add the spinner to its respected views
            linearLayout.addView(spinner);
            ll.addView(linearLayout);

            if (blocks[i].getQuestion().getRequired()) spinner.setTag("required");


            SharedPreferences sharedPref = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
            //get the saved data if exists and display it on the screen


            int index = 0;
          /*
            Get the saved data
          */
            String saved_key;
            String saved_data;
            if (iteration > 0) {
                saved_key = "(" + iteration + ")" + blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            } else {
                saved_key = blocks[i].getQuestion().getKey()[0];
                saved_data = sharedPref.getString(saved_key, "");
            }
            // If the saved text matches no option, index stays 0 and the blank entry is selected.
            if (saved_data.length() != 0) {
                for (int m = 0; m < spinnerValues.size(); m++) {
                    if (spinnerValues.get(m).equals(saved_data)) {
                        index = m;
                        break;
                    }
                }
                spinner.setSelection(index);
            }

            ll.setTag(ll.indexOfChild(ll));

            final SharedPreferences finalSharedPref = sharedPref;
            final String finalSaved_key2 = saved_key;


            // setSelection and the first layout both call onItemSelected without any touch. The
            // touch flag lets only real user choices trigger the section logic. The selected text
            // is still saved on every call.
            class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
                boolean userSelect = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    userSelect = true;
                    // Returning false lets the spinner open its list as usual.
                    return false;
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                    editor.putString(finalSaved_key2, spinner.getSelectedItem().toString());
                    editor.apply();

                    // Only react to selections made by the user, not programmatic ones
                    if (userSelect) {
                        userSelect = false;
                        spinnerSelect(spinner.getSelectedItem().toString(), pos);
                    }
                }

                @TargetApi(Build.VERSION_CODES.N)
                private void spinnerSelect(String selected_item, int pos) {
                    String saved_section_key1;
                    String[] hiddenarray;
                    String hidenchecklastoption_key;

                    if (blocks[i].getQuestion().getDependent_section() != null &&
                            blocks[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase(selected_item)) {
                        // Finds the panel and section whose id equals section_id. If more than one
                        // matches, the last one wins.
                        for (int x = 0; x < panels.length; x++) {
                            for (int y = 0; y < panels[x].getSection().length; y++) {

                                if (panels[x].getSection()[y].getSectionId().equals(section_id)) {
                                    EquipmentPickUpArrayAdapter.this.position = panels[x].getSection()[y].getPosition();
                                    panel_index = x;
                                    section_index = EquipmentPickUpArrayAdapter.this.position - 1;
                                }
                            }
                        }

                        if (iteration > 0) {
                            // The section flag key is section id plus form id, with an
                            // "(iteration)" prefix when iteration is above 0.
                            saved_section_key1 = "(" + iteration + ")" + panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                        } else {
                            saved_section_key1 = panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                        }
                        editor.putString(saved_section_key1, "false").apply();
                        blockpositionlistDropDown.add(i);

                        // ArrayList.toString gives "[1, 3]". This parses back as a JSON array of
                        // ints further below.
                        editor.putString("blockpositionarraydropdown", blockpositionlistDropDown.toString());
                        editor.apply();
                        if ((blocks[i].getQuestion().getDepending_questions() != null && blocks[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(depended_next_question))) {
                            depending_position = blocks[i].getBlock_pos();
                            if (iteration > 0) {
                                // The linked question is read from the section before
                                // section_index, at the block position of this question. This
                                // needs section_index to be at least 1.
                                hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                hidenchecklastoption_key = "(" + iteration + ")" + Arrays.toString(hiddenarray) + "Hiddencheck";
                            } else {
                                hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                hidenchecklastoption_key = Arrays.toString(hiddenarray) + "Hiddencheck";
                            }
                            // The hidden flag key is the printed key array plus "Hiddencheck", for
                            // example "[a, b]Hiddencheck".
                            editor.putString(hidenchecklastoption_key, "false").apply();
                        }

                        ((LinearLayout) rootLinearLayout).removeAllViews();
                        initializePanelContent(outer$0$().panels, finalSharedPref);
                    } else if (blocks[i].getQuestion().getDependent_section() != null) {
                        for (int x = 0; x < panels.length; x++) {
                            for (int y = 0; y < panels[x].getSection().length; y++) {
                                if (panels[x].getSection()[y].getSectionId().equals(section_id)) {
                                    EquipmentPickUpArrayAdapter.this.position = panels[x].getSection()[y].getPosition();
                                    panel_index = x;
                                    section_index = EquipmentPickUpArrayAdapter.this.position - 1;
                                }
                            }
                        }
                        if ((blocks[i].getQuestion().getDepending_questions() != null)) {
                            if (blocks[i].getQuestion().getDepending_questions() != null && blocks[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(depended_next_question)) {
                                depending_position = blocks[i].getBlock_pos();
                                if (iteration > 0) {
                                    hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                    hidenchecklastoption_key = "(" + iteration + ")" + Arrays.toString(hiddenarray) + "Hiddencheck";
                                } else {
                                    hiddenarray = panels[panel_index].getSection()[section_index - 1].getBlocks()[depending_position].getQuestion().getKey();
                                    hidenchecklastoption_key = Arrays.toString(hiddenarray) + "Hiddencheck";
                                }
                                editor.putString(hidenchecklastoption_key, "true").apply();
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(outer$0$().panels, finalSharedPref);
                            }
                            // The saved record is reloaded from the preferences, not from the
                            // field. This keeps it correct across rebuilds.
                            String searchkeystringdependent = finalSharedPref.getString("blockpositionarraydropdown", null);
                            if (searchkeystringdependent != null) {

                                ArrayList<Integer> mock = new ArrayList<Integer>();
                                try {
                                    JSONArray searchkeystringdependent1 = new JSONArray(searchkeystringdependent);

                                    String[] previousSection = new String[searchkeystringdependent1.length()];


                                    for (int n = 0; n < searchkeystringdependent1.length(); n++) {
                                        previousSection[n] = searchkeystringdependent1.getString(n);
                                        mock.add(searchkeystringdependent1.getInt(n));
                                    }

                                    // drop duplicate block positions
                                    HashSet<Integer> hs = new HashSet<>();

                                    hs.addAll(mock);
                                    mock.clear();
                                    mock.addAll(hs);

                                    // Removes this block's position, because its answer no longer
                                    // matches.
                                    for (int x = 0; x < mock.size(); x++) {

                                        if (mock.get(x) == i) {
                                            mock.remove(x);


                                        }

                                    }
                                    blockpositionlistDropDown.clear();
                                    blockpositionlistDropDown.addAll(mock);
                                    editor.putString("blockpositionarraydropdown", blockpositionlistDropDown.toString()).apply();
                                    // Once no dropdown is left on the matching answer, the section
                                    // is cleared and its flag set back to "true". The empty record
                                    // is saved, and the page is rebuilt.
                                    if (mock.size() == 0) {
                                        ll.removeAllViews();
                                        blockpositionlistDropDown.clear();

                                        if (iteration > 0) {
                                            saved_section_key1 = "(" + iteration + ")" + panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                                        } else {
                                            saved_section_key1 = panels[panel_index].getSection()[section_index].getSectionId() + currentForm.getFormId();
                                        }

                                        editor.putString(saved_section_key1, "true");
                                        editor.putString("blockpositionarraydropdown", mock.toString()).apply();
                                        ((LinearLayout) rootLinearLayout).removeAllViews();
                                        initializePanelContent(panels, finalSharedPref);

                                    }
                                } catch (JSONException e) {
                                    // If the saved text cannot be parsed, the record and flags
                                    // stay as they were, and the page is not rebuilt in this
                                    // branch.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }
            // One object serves as both listeners, so a touch and the selection that follows share
            // one flag.
            SpinnerInteractionListener listener2 = new SpinnerInteractionListener();
            spinner.setOnTouchListener(listener2);
            spinner.setOnItemSelectedListener(listener2);
        }
    }



}
