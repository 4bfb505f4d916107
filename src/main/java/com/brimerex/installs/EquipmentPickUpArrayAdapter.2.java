package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brimerex.installs.models.formModel.Block;
import com.brimerex.installs.models.formModel.Form;
import com.brimerex.installs.models.formModel.Panel;

/**
 * Adapter whose inner fragment builds form panels at runtime; the static formrootView and mContext
 * must be set before initializePanelContent runs, since every view is created from mContext and
 * attached under formrootView.
 */
public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {
    Panel panels[];
    public static View formrootView;

    LinearLayout layout;
    SharedPreferences.Editor editor;
    View rootLinearLayout;

    public static Activity mContext;
    private Form currentForm;
    private String savedFormDataKey;
    /**
     * Per-adapter counters mirrored into preferences under "repeatitemCount" and "removeCount";
     * they live in memory and are only written out, never read back here.
     */
    int repeatitemCount = 0;
    int removeCount = 0;


    @SuppressLint({"Registered", "ValidFragment"})
    public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{


        // Builds one bold title per panel, then for each section renders entries 0 through the
        // stored repeat count, so a count of N gives N + 1 entries and a missing count gives one.
        public void initializePanelContent(Panel[] panels, final SharedPreferences sharedPref){
            SharedPreferences.Editor editor = sharedPref.edit();

            rootLinearLayout = formrootView.findViewById(R.id.formSections);
            for (int panelIndex = 0; panelIndex < panels.length; panelIndex++) {

                TextView panelTitle;
                panelTitle = new TextView(mContext);
                panelTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                panelTitle.setText(panels[panelIndex].getTitle());
                panelTitle.setTextColor(mContext.getResources().getColor(R.color.black));
                panelTitle.setGravity(Gravity.CENTER);
                panelTitle.setTextSize(20);
                panelTitle.setTypeface(null, Typeface.BOLD);
                panelTitle.setPadding(0,25,0,25);
                panelTitle.setTag(panels[panelIndex].getTitle());
                ((LinearLayout) rootLinearLayout).addView(panelTitle);
                int iteration;
                for(int sectionCount = 0; sectionCount < panels[panelIndex].getSection().length; sectionCount++){
                    // The bound is re-read from sharedPref on every pass, so a count changed by a
                    // button click during the build changes how many entries this loop renders.
                    for (iteration = 0; iteration <= sharedPref.getInt(panels[panelIndex].getSection()[sectionCount].getSectionId(),0 ); iteration++) {
                        LinearLayout sectionLinearLayout = new LinearLayout(mContext);
                        sectionLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        sectionLinearLayout.setOrientation(LinearLayout.VERTICAL);
                        final int finalSectionCount = sectionCount;
                        final int finalPanelIndex = panelIndex;
                        final int finalIteration = iteration;
                        // Non-repeatable sections look up their hidden state under sectionId +
                        // formId in the savedFormDataKey preferences; an empty value means it was
                        // never stored.
                        if(panels[finalPanelIndex].getSection()[finalSectionCount].getIsRepeatable() == false){
                            SharedPreferences preferences = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
                            String key = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                            String defaultValue = "";
                            String savedData = preferences.getString(key, defaultValue);
                            if (savedData.length() == 0){
                                // On first sight the section's hidden flag is stored as text
                                // ("true", "false" or "null"), with a "(n)" prefix when iteration
                                // is above 0, so the next build takes the saved branch instead.
                                editor.putString(iteration > 0 ? "("+iteration+")" + panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId() :  panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId(), String.valueOf(panels[panelIndex].getSection()[sectionCount].getHidden()) );
                                editor.commit();
                                // A null hidden flag is treated as visible, the same as false.
                                if(panels[panelIndex].getSection()[sectionCount].getHidden() == null || !panels[panelIndex].getSection()[sectionCount].getHidden()){
                                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                }
                            }else {
                                // Only the exact text "true" hides the section; "false", "null" or
                                // any other stored value renders it.
                                if(!savedData.equals("true")){
                                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                }
                            }
                        }else{
                            // l keeps the entry container so the remove listener and the final
                            // addView refer to the same outer layout.
                            LinearLayout l = sectionLinearLayout;
                            LinearLayout sectionLinearLayout1 = new LinearLayout(mContext);
                            sectionLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            sectionLinearLayout1.setOrientation(LinearLayout.VERTICAL);
                            // Iteration 0 is the base entry and has no remove button; each later
                            // iteration gets its own inner layout so removing it takes only that
                            // entry's views.
                            if (iteration != 0) {
                                renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout1, editor, iteration, finalSectionCount);

                                final Button removeButton = new Button(mContext);
                                removeButton.setTextColor(mContext.getResources().getColor(R.color.white, null));
                                removeButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green, null));
                                removeButton.setText("Remove Additional Entry");
                                LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                removeButtonParams.setMargins(0, 0, 0, 100);
                                removeButton.setLayoutParams(removeButtonParams);
                                final SharedPreferences.Editor editor1 = editor;
                                final LinearLayout sectionLinearLayout2 = sectionLinearLayout1;
                                removeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // removeCount is decreased before the view is dropped, so
                                        // it tracks the number of extra entries shown in this
                                        // session.
                                        removeCount -= 1;
                                        editor1.putInt("removeCount", removeCount);
                                        editor1.commit();
                                        l.removeView(sectionLinearLayout2);
                                        // The stored answers are shifted only while the stored
                                        // count is above 0, which keeps the count from going
                                        // negative on a repeated remove.
                                        if (sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) > 0) {


                                            String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();
                                            Block[] blocks = panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks();
                                            // shift the answers of later entries down by one and drop the last entry's answers
                                            for (int i = 0; i < blocks.length; i++){
                                                if(blocks[i].getBlock_type().equals("question")){
                                                    // Example with a count of 3 and entry 1 removed:
                                                    // "(1)key" takes "(2)key", "(2)key" takes "(3)key",
                                                    // and "(3)key" is removed, so later entries move
                                                    // down one slot.
                                                    for (int formRemoveCount = finalIteration; formRemoveCount <= sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) ; formRemoveCount++) {
                                                        if(formRemoveCount == sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 )){
                                                            // This remove is committed by a later commit on the
                                                            // same editor, either in the next loop pass or in
                                                            // the count update below.
                                                            editor1.remove("("+formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0]);
                                                        }else{
                                                            // A missing next answer is copied as an empty
                                                            // string, not removed.
                                                            editor1.putString("(" + formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0], sharedPref.getString("(" + (formRemoveCount+1) + ")" + blocks[i].getQuestion().getKey()[0], ""));
                                                            editor1.commit();
                                                        }
                                                    }
                                                }
                                            }
                                            // The count drops by one only after the answers have
                                            // moved, so the loops above still run against the old
                                            // upper bound.
                                            editor1.putInt(panelname, sharedPref.getInt(panelname, 0) - 1);
                                            editor1.commit();

                                        }
                                    }
                                });
                                LinearLayout layoutHolder = sectionLinearLayout1;
                                layoutHolder.addView(removeButton);

                                sectionLinearLayout = l;
                                sectionLinearLayout.addView(layoutHolder);


                            } else {
                                // The base entry of a repeatable section renders straight into the
                                // outer layout and uses the same hidden-state rules as a
                                // non-repeatable section, always under the unprefixed key.
                                sectionLinearLayout = l;
                                SharedPreferences preferences = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);
                                String key = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                                String savedData = preferences.getString(key,"");
                                if (savedData.length() == 0) {
                                    editor.putString(panels[panelIndex].getSection()[finalSectionCount].getSectionId() + currentForm.getFormId(), String.valueOf(panels[panelIndex].getSection()[finalSectionCount].getHidden()) );
                                    editor.commit();
                                    if((panels[panelIndex].getSection()[sectionCount].getHidden() == null || !panels[panelIndex].getSection()[sectionCount].getHidden())){
                                        renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                    }
                                }else{
                                    if(!savedData.equals("true")) {
                                        renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout, editor, iteration, finalSectionCount);
                                    }
                                }
                            }
                            // Only the last stored entry gets the add button, so a single button
                            // appears below all existing entries.
                            if(iteration == sharedPref.getInt(panels[panelIndex].getSection()[sectionCount].getSectionId(),0 )) {
                                SharedPreferences preferences1 = mContext.getSharedPreferences(savedFormDataKey, Context.MODE_PRIVATE);

                                // For the form named "Product Information Form" the add button
                                // appears only when the section's hidden state is saved and is not
                                // "true"; other forms always show it.
                                if(currentForm.getFormName().equalsIgnoreCase("Product Information Form")){
                                    String keyCheck = panels[panelIndex].getSection()[sectionCount].getSectionId() + currentForm.getFormId();
                                    String defaultValueCheck = "";
                                    String savedDataCheck = preferences1.getString(keyCheck, defaultValueCheck);
                                    if(savedDataCheck.length() != 0 && !savedDataCheck.equals("true")){
                                        renderRepeatSectionButton(panelIndex, sectionCount, iteration, panels, editor, sharedPref, sectionLinearLayout, (LinearLayout) rootLinearLayout);
                                    }
                                }else{
                                    renderRepeatSectionButton(panelIndex, sectionCount, iteration, panels, editor, sharedPref, sectionLinearLayout, (LinearLayout) rootLinearLayout);

                                }


                            }
                        } // repeatSection

                        ((LinearLayout) rootLinearLayout).addView(sectionLinearLayout);
                    }
                }
            }
        }


        // Adds an "add additional entry" button to sectionLinearLayout; each click appends one
        // entry with its own remove button and then a fresh add button, so just one visible add
        // button stays at the bottom.
        public void renderRepeatSectionButton(final int finalPanelIndex, final int finalSectionCount, final int finalIteration, final Panel[] panels, final SharedPreferences.Editor editor, final SharedPreferences sharedPref, final LinearLayout sectionLinearLayout, final LinearLayout rootLinearLayout){
            final Button repeatSectionButton = new Button(mContext);
            repeatSectionButton.setTextColor(mContext.getResources().getColor(R.color.white));
            repeatSectionButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green));
            repeatSectionButton.setText("add additional entry");
            LinearLayout.LayoutParams repeatButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            repeatButtonParams.setMargins(0, 0, 0, 100);
            repeatSectionButton.setLayoutParams(repeatButtonParams);
            repeatSectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked button is hidden rather than removed, and its replacement is
                    // added at the end of the layout.
                    repeatSectionButton.setVisibility(View.GONE);

                    repeatitemCount += 1;
                    editor.putInt("repeatitemCount", repeatitemCount);
                    editor.commit();

                    removeCount += 1;
                    editor.putInt("removeCount", removeCount);
                    editor.commit();
                    final LinearLayout sectionLinearLayout1 = new LinearLayout(mContext);
                    sectionLinearLayout1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    sectionLinearLayout1.setOrientation(LinearLayout.VERTICAL);

                    String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();

                    // The stored count is raised before the blocks are rendered, so the new entry
                    // renders with the new count as its iteration index.
                    editor.putInt(panelname, sharedPref.getInt(panelname,0 ) + 1 );
                    editor.commit();

                    renderBlocksForSection(panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks(), sectionLinearLayout1, editor,  sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) , finalSectionCount);

                    sectionLinearLayout.addView(sectionLinearLayout1);

                    final Button removeButton = new Button(mContext);
                    removeButton.setTextColor(mContext.getResources().getColor(R.color.white));
                    removeButton.setBackgroundColor(mContext.getResources().getColor(R.color.installs_green));
                    removeButton.setText("remove additional entry");
                    LinearLayout.LayoutParams removeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    removeButtonParams.setMargins(0, 0, 0, 100);
                    removeButton.setLayoutParams(removeButtonParams);

                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            removeCount -= 1;
                            editor.putInt("removeCount", removeCount);
                            editor.commit();
                            // The entry's views are removed at once, but the stored answers shift
                            // only when the count is above 0.
                            sectionLinearLayout.removeView(sectionLinearLayout1);

                            if (sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) > 0) {

                                String panelname = panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId();
                                Block[] blocks = panels[finalPanelIndex].getSection()[finalSectionCount].getBlocks();
                                for (int i = 0; i < blocks.length; i++){
                                    if(blocks[i].getBlock_type().equals("question")){
                                        // finalIteration is the count passed in when this button
                                        // was made, not the index of the entry just added; for the
                                        // first click from a count of 0 it is 0, so the shift
                                        // starts at slot 0.
                                        for (int formRemoveCount = finalIteration; formRemoveCount <= sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ) ; formRemoveCount++) {
                                            if(formRemoveCount == sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 )){
                                                editor.remove("("+formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0]);
                                            }else{
                                                editor.putString("(" + formRemoveCount +")"+ blocks[i].getQuestion().getKey()[0], sharedPref.getString("(" + (formRemoveCount+1) + ")" + blocks[i].getQuestion().getKey()[0], ""));
                                                editor.commit();
                                            }
                                        }
                                    }
                                }
                                editor.putInt(panelname, sharedPref.getInt(panelname, 0) - 1);
                                editor.commit();

                            }
                        }
                    });
                    sectionLinearLayout1.addView(removeButton);
                    // The replacement add button gets the updated count as its iteration, which
                    // its own remove handler then uses as the first slot to shift.
                    renderRepeatSectionButton(finalPanelIndex, finalSectionCount, sharedPref.getInt(panels[finalPanelIndex].getSection()[finalSectionCount].getSectionId(),0 ), panels, editor, sharedPref, sectionLinearLayout, rootLinearLayout);


                }
            });
            sectionLinearLayout.addView(repeatSectionButton);


        }


    }

}
