package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.brimerex.installs.models.formModel.Block;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Panel;
import java.util.ArrayList;
import java.util.HashMap;

public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {


    private Form currentForm;
    private String savedFormDataKey;
    ArrayList<Integer> blockpositionlist = new ArrayList<>();
    public static Activity mContext;
    int panel_index;
    int repeatitemCount;
    HashMap<Integer, String> map = new HashMap<>();
    boolean issamesections;
    Panel[] panels;
    int position;
    View rootLinearLayout;
    int section_index;
    int depending_position;

    @SuppressLint({"Registered", "ValidFragment"})
    public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {


        public void renderCheckBox(final Block[] groupedBlock, final int i, final LinearLayout linearLayout, final int iter, final SharedPreferences.Editor formEditor, Boolean dependingSection, final String sectionid, final String Answer, final String dependentQuestionKey, final String questionkey, final String dependingquestionkey, final int index) {
            final CheckBox cb = new CheckBox(mContext);
            cb.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.checkbox));
            cb.setPadding(50, 5, 5, 25);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(25, 0, 0, 50);
            cb.setLayoutParams(params);

            cb.setText(groupedBlock[i].getQuestion().getPrompt());
            final SharedPreferences sharedPref = mContext.getSharedPreferences(
                    savedFormDataKey, Context.MODE_PRIVATE);

            // Only a required value of exactly true marks the box "required". Null and false both
            // leave it untagged.
            if (groupedBlock[i].getQuestion().getRequired() != null) {
                if (groupedBlock[i].getQuestion().getRequired())
                    cb.setTag("required");
            }
            linearLayout.addView(cb);
            // The row's tag is set to its index within rootLinearLayout, so the index matches the
            // point at which this checkbox was added.
            linearLayout.setTag(((LinearLayout) rootLinearLayout).indexOfChild(linearLayout));

            String savedFormfieldkey;
            //saved ans
            if (iter > 0) {
                // Repeated copies of a section keep their answers under the key prefixed with
                // "(iter)", for example "(2)" followed by the key. Copy 0 uses the plain key.
                savedFormfieldkey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
            } else {
                savedFormfieldkey = groupedBlock[i].getQuestion().getKey()[0];
            }
            String savedAns = sharedPref.getString(savedFormfieldkey, "");


            // A stored answer other than "Yes" or "No" leaves the box in its initial state.
            // Nothing is written back in that case.
            if (savedAns.length() != 0) {
                if (savedAns.equalsIgnoreCase("Yes")) {
                    cb.setChecked(true);
                } else if (savedAns.equalsIgnoreCase("No")) {
                    cb.setChecked(false);
                }
            } else {

                // When nothing has been stored yet, the default is saved at once, so every
                // rendered checkbox ends up with a "Yes" or "No" entry in preferences.
                if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                    if (groupedBlock[i].getQuestion().getDefault_checked()) {
                        cb.setChecked(true);
                        formEditor.putString(savedFormfieldkey, "Yes");
                        formEditor.commit();

                    } else {
                        cb.setChecked(false);
                        formEditor.putString(savedFormfieldkey, "No");
                        formEditor.commit();

                    }
                } else {
                    formEditor.putString(savedFormfieldkey, "No");
                    formEditor.commit();

                }
            }
            final String finalSavedFormfieldkey = savedFormfieldkey;
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The answer is stored as "Yes" or "No" before the dependent-section logic
                    // runs, and that logic may rebuild the whole panel.
                    if (cb.isChecked()) {
                        formEditor.putString(finalSavedFormfieldkey, "Yes");

                        cbSetCheckedTrue();
                    } else if (!cb.isChecked()) {
                        formEditor.putString(finalSavedFormfieldkey, "No");
                        cbSetCheckedFalse();
                    }
                    // Committed after both paths run, so values written inside them with apply()
                    // are flushed as well.
                    formEditor.commit();
                    onClickAway();

                }

                @TargetApi(Build.VERSION_CODES.N)
                private void cbSetCheckedTrue() {

                    Log.e("hi1", "hi1");
                    // A null default_checked selects the first path, which only reacts when the
                    // first dependent section's answer is "yes". A non-null default_checked
                    // selects the second path, which only reacts when that answer is "no".
                    if (groupedBlock[i].getQuestion().getDefault_checked() == null) {
                        if (groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("yes")) {
                            Log.e("hi2", "hi2");

                            // Finds the section whose id matches sectionid and remembers its panel
                            // and its zero-based index (position minus 1). If several sections
                            // match, the last one wins. If none match, the values from the
                            // previous search stay in place.
                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }

                            // The section flag key is the section id followed by the form id.
                            // Repeated copies add an "(iter)" prefix, the same way answer keys do.
                            final String savedformfieldkey;
                            if (iter > 0) {
                                savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            } else {
                                savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            }


                            formEditor.putString(savedformfieldkey, "false");
                            formEditor.apply();
                            ((LinearLayout) rootLinearLayout).removeAllViews();
                            initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                        }
                    } else {
                        for (int p = 0; p < panels.length; p++) {
                            for (int s = 0; s < panels[p].getSection().length; s++) {
                                if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                    position = panels[p].getSection()[s].getPosition();
                                    panel_index = p;
                                    section_index = position - 1;
                                }
                            }
                        }


                        if (groupedBlock[i].getQuestion().getDefault_checked() != null && groupedBlock[i].getQuestion().getDependent_section() != null) {
                            // Same indexing as the unchecked path: this marks block i of the
                            // section two positions before the stored position, so the flag is
                            // still there after the panels are redrawn.
                            panels[panel_index].getSection()[section_index - 1].getBlocks()[i].getQuestion().setDefault_checked(true);
                        }
                        if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                            if (groupedBlock[i].getQuestion().getDefault_checked() && groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("no")) {
                                Log.e("hi444", "hi444");
                                map.clear();

                                repeatitemCount = sharedPref.getInt("repeatitemCount", 0);

                                // Only acts when the first depending question's key equals
                                // dependentQuestionKey. The block at getBlock_pos() is then hidden
                                // before the panel is redrawn.
                                if (groupedBlock[i].getQuestion().getDepending_questions() != null && groupedBlock[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(dependentQuestionKey)) {
                                    depending_position = (groupedBlock[i].getBlock_pos());
                                    groupedBlock[depending_position].getQuestion().setHidden(true);
                                    String savedFormfieldkey;

                                    if (iter > 0) {
                                        savedFormfieldkey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
                                    } else {
                                        savedFormfieldkey = groupedBlock[i].getQuestion().getKey()[0];
                                    }

                                    formEditor.putString(savedFormfieldkey, "Yes");
                                    formEditor.apply();
                                    ((LinearLayout) rootLinearLayout).removeAllViews();
                                    initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                                }

                                // A checkbox whose uncheck ran through the default-checked branch
                                // added its index i to blockpositionlist. Checking it again
                                // removes that index. Once none are left, the section flag becomes
                                // "true" and issamesections is set, so the next matching uncheck
                                // can switch the flag back.
                                if (blockpositionlist != null) {
                                    for (int k = 0; k < blockpositionlist.size(); k++) {
                                        if (blockpositionlist.get(k).equals(i)) {
                                            // Removing by index while counting upward skips the
                                            // element that slides into slot k. Adjacent duplicates
                                            // of i can therefore survive one pass.
                                            blockpositionlist.remove(k);
                                        }
                                    }

                                    if (blockpositionlist.size() == 0) {
                                        linearLayout.removeAllViews();
                                        issamesections = true;
                                        blockpositionlist.clear();

                                        String savedformfieldkey;

                                        if (iter > 0) {
                                            savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                                    + currentForm.getFormId();
                                        } else {
                                            savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                                    + currentForm.getFormId();
                                        }
                                        formEditor.putString(savedformfieldkey, "true");
                                        formEditor.apply();
                                        ((LinearLayout) rootLinearLayout).removeAllViews();
                                        initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                                    }

                                }

                            }
                        }

                    }
                }

                @TargetApi(Build.VERSION_CODES.N)
                private void cbSetCheckedFalse() {
                    Log.e("hi3", "hi3");
                    // Unchecking a box with no default and a "yes" dependent section removes the
                    // repeated copies of the matched section and sets its flag to "true".
                    if (groupedBlock[i].getQuestion().getDefault_checked() == null) {
                        if (groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("yes")) {
                            Log.e("hi333", "hi333");

                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }

                            repeatitemCount = sharedPref.getInt("repeatitemCount", 0);
                            for (int k = 0; k < repeatitemCount; k++) {
                                //Getting the repeat count of this section from the shared preferences
                                int r_count = sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0);
                                if (r_count > 0) {
                                    String savedSectionid = panels[panel_index].getSection()[section_index].getSectionId();
                                    Block[] b = panels[panel_index].getSection()[section_index].getBlocks();

                                    for (int k1 = 0; k1 < b.length; k1++) {
                                        if (b[k1].getBlock_type().equals("question")) {
                                            // Starting at iter, each "(j)"-prefixed answer takes
                                            // the value stored under "(j+1)", and the key at the
                                            // current count is removed. For example, with a count
                                            // of 3 and iter 1, copy 2 moves into slot 1, copy 3
                                            // moves into slot 2, and key "(3)" is dropped.
                                            for (int j = iter; j <= sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0); j++) {
                                                if (j == sharedPref.getInt(panels[panel_index].getSection()[section_index].getSectionId(), 0)) {
                                                    //Removes the shared preference of last added section with the form field key
                                                    formEditor.remove("(" + j + ")" + b[k1].getQuestion().getKey()[0]);
                                                } else {
                                                    //Shifts the value of the next repeated section down by one
                                                    formEditor.putString("(" + j + ")" + b[k1].getQuestion().getKey()[0], sharedPref.getString("(" + (j + 1) + ")" + b[k1].getQuestion().getKey()[0], ""));
                                                    formEditor.commit();
                                                }
                                            }

                                        }
                                    }
                                    //Decrementing the repeated items count in the shared preferences
                                    formEditor.putInt(savedSectionid, sharedPref.getInt(savedSectionid, 0) - 1);
                                    formEditor.commit();
                                }
                            }

                            final String savedformfieldkey;
                            if (iter > 0) {
                                savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            } else {
                                savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                        + currentForm.getFormId();
                            }

                            formEditor.putString(savedformfieldkey, "true");

                            String savedFormFieldKey;
                            if (iter > 0) {
                                savedFormFieldKey = "(" + iter + ")" + groupedBlock[i].getQuestion().getKey()[0];
                            } else {
                                savedFormFieldKey = groupedBlock[i].getQuestion().getKey()[0];
                            }
                            formEditor.putString(savedFormFieldKey, "No");

                            formEditor.apply();
                            ((LinearLayout) rootLinearLayout).removeAllViews();
                            initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                        }
                    } else if (groupedBlock[i].getQuestion().getDefault_checked() != null) {
                        // Unchecking a default-checked box with a "no" dependent section clears
                        // its default and shows the depending block again.
                        if (groupedBlock[i].getQuestion().getDefault_checked() && groupedBlock[i].getQuestion().getDependent_section() != null && groupedBlock[i].getQuestion().getDependent_section()[0].getAnswer().equalsIgnoreCase("no")) {
                            repeatitemCount = sharedPref.getInt("repeatitemCount", 0);
                            map.clear();
                            for (int p = 0; p < panels.length; p++) {
                                for (int s = 0; s < panels[p].getSection().length; s++) {
                                    if (panels[p].getSection()[s].getSectionId().equals(sectionid)) {
                                        position = panels[p].getSection()[s].getPosition();
                                        panel_index = p;
                                        section_index = position - 1;
                                    }
                                }
                            }


                            // This writes to the section one position before section_index, that
                            // is, two before the stored position, and uses i as the block index
                            // there. It assumes that section has at least i+1 blocks and that the
                            // stored position is at least 2.
                            panels[panel_index].getSection()[section_index - 1].getBlocks()[i].getQuestion().setDefault_checked(false);


                            if (groupedBlock[i].getQuestion().getDepending_questions() != null && groupedBlock[i].getQuestion().getDepending_questions()[0].getKey()[0].equals(dependentQuestionKey)) {


                                depending_position = (groupedBlock[i].getBlock_pos());
                                groupedBlock[depending_position].getQuestion().setHidden(false);
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);

                            }
                            // Only runs if an earlier check emptied blockpositionlist. This resets
                            // the flag and writes the section key as "false" before this box's
                            // index is added back to the list.
                            if (issamesections) {
                                issamesections = false;

                                String savedformfieldkey;

                                if (iter > 0) {
                                    savedformfieldkey = "(" + iter + ")" + panels[panel_index].getSection()[section_index].getSectionId()
                                            + currentForm.getFormId();
                                } else {
                                    savedformfieldkey = panels[panel_index].getSection()[section_index].getSectionId()
                                            + currentForm.getFormId();
                                }
                                formEditor.putString(savedformfieldkey, "false");
                                formEditor.apply();
                                ((LinearLayout) rootLinearLayout).removeAllViews();
                                initializePanelContent(EquipmentPickUpArrayAdapter.this.panels, sharedPref);
                            }
                            // The index is added on every uncheck in this branch, so repeated
                            // unchecks add duplicate entries.
                            blockpositionlist.add(i);
                        }

                    }
                }

            });
        }


    }

}
