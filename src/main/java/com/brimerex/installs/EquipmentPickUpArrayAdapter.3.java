package com.brimerex.installs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.brimerex.installs.models.Utility;
import com.brimerex.installs.models.formModel.Block;
import com.brimerex.installs.models.formModel.Dependent_section;
import com.brimerex.installs.models.formModel.Depending_Questions;
import java.util.Arrays;
import java.util.HashMap;

public class EquipmentPickUpArrayAdapter extends RecyclerView.Adapter<EquipmentPickUpArrayAdapter.ViewHolder> {

    private String savedFormDataKey;

    Boolean isdependent = false;
    public static Activity mContext;
    String cbPrompt;

    public static View formrootView;
    View view1;

    Dependent_section dependent_section1;

    String depending_questions1;

    boolean issamesections;


    HashMap<Integer, String> map = new HashMap<>();



    @SuppressLint({"Registered", "ValidFragment"})
    public class ProductInformationForm extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{

        public void renderBlocksForSection(Block[] blocks, LinearLayout formLayout, SharedPreferences.Editor formDataEditor, int pos, int iteration){
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(savedFormDataKey,Context.MODE_PRIVATE);
            View mSave = formrootView.findViewById(R.id.saveFormButton);
            String prompt1 = "";
            String dependingQuestionKey = "";
            String answer = "";
            String section_id = "";
            int check=0;

            // Blocks are rendered in array order and each view is appended to formLayout, so the
            // form shows the same order as blocks. section_id, answer, dependingQuestionKey and
            // prompt1 are declared outside the loop, which means a question without a dependent
            // section or depending question passes on the values from the last earlier block that
            // had one.
            for(int i=0; i< blocks.length; i++){
                switch(blocks[i].getBlock_type()){
                    case "question":
                        String dataType = blocks[i].getQuestion().getDataType();


                        Dependent_section[] dependent_sections = blocks[i].getQuestion().getDependent_section();
                        Depending_Questions[] depending_questions2 = blocks[i].getQuestion().getDepending_questions();


                        // Only the first dependent section is read. An empty non-null array throws
                        // ArrayIndexOutOfBoundsException.
                        if( dependent_sections != null){
                            dependent_section1 = dependent_sections[0];
                            section_id = dependent_section1.getSection_id();
                            answer = dependent_section1.getAnswer();
                           check++;

                        }
                        // check only grows for blocks that carry a dependent section, so
                        // issamesections becomes true once every block in the array has one; it is
                        // never reset to false here.
                        if(check == blocks.length){
                            issamesections = true;

                        }

                        // Only the first depending question and its first key are used, and both
                        // need at least one entry.
                        if( depending_questions2 != null){
                            depending_questions1 = Arrays.toString(depending_questions2[0].getKey());
                            dependingQuestionKey = blocks[i].getQuestion().getDepending_questions()[0].getKey()[0];
                            prompt1 = blocks[i].getQuestion().getPrompt();
                        }

                        // The loop body does not use k, so cbPrompt ends up as the prompt of block
                        // i however many times it runs.
                        for(int k=0; k<blocks.length; k++) {

                            cbPrompt = blocks[i].getQuestion().getPrompt();

                        }
                        String hiddencheck;
                        // Stored answers for repeated sections carry a "(pos)" prefix in front of
                        // the key, while the first instance (pos 0) uses the plain key. The hidden
                        // flag follows the same pattern and is stored under the array form of the
                        // key plus "Hiddencheck".
                        if(pos > 0){
                            hiddencheck = sharedPreferences.getString("("+pos+")"+Arrays.toString(blocks[i].getQuestion().getKey())+"Hiddencheck", "");
                        }else {
                            hiddencheck = sharedPreferences.getString(Arrays.toString(blocks[i].getQuestion().getKey()) + "Hiddencheck", "");

                        }

                        // A null hidden flag counts as visible, and unboxing the Boolean is
                        // avoided by checking null first.
                        if(blocks[i].getQuestion().getHidden() == null || blocks[i].getQuestion().getHidden() == false){

                            // A data type not listed here renders nothing, and no error is raised.
                            switch(dataType){
                                case "numberbox":

                                    renderNumberBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);

                                    break;
                                case "textarea":

                                    renderTextarea(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;
                                case "textbox":

                                    renderTextBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;

                                case "dropdown":

                                    renderDropdown(blocks,i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id,answer,dependingQuestionKey,"",prompt1);

                                    break;
                                case "checkbox":
                                    renderCheckBox(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id,answer,dependingQuestionKey,"",prompt1,iteration);
                                    break;

                                case "photo":
                                    renderphoto(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id);
                                    break;

                                case "pricebox":
                                    renderPriceBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                    break;

                                case "signature":
                                    renderSignatureButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                    break;


                                case "chat":
                                    renderChatButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                    break;
                            }
                        }else{

                            // hidden questions are only shown once they have been unhidden
                            if(hiddencheck.length() != 0 && hiddencheck.equalsIgnoreCase("false")) {

                                switch (dataType) {
                                    case "numberbox":

                                        renderNumberBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);

                                        break;
                                    case "textarea":

                                        renderTextarea(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;
                                    case "textbox":

                                        renderTextBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;

                                    case "dropdown":

                                        renderDropdown(blocks, i, (LinearLayout) formLayout, pos, formDataEditor, isdependent, section_id, answer, dependingQuestionKey, "",prompt1);

                                        break;
                                    case "checkbox":
                                        renderCheckBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor, isdependent, section_id, answer, dependingQuestionKey, "",prompt1,iteration);
                                        break;
                                    case "photo":
                                        renderphoto(blocks, i, (LinearLayout) formLayout,pos,formDataEditor,isdependent,section_id);
                                        break;

                                    case "pricebox":
                                        renderPriceBox(blocks, i, (LinearLayout) formLayout, pos, formDataEditor,isdependent);
                                        break;

                                    case "signature":
                                        renderSignatureButton(blocks, i, (LinearLayout) formLayout, pos, formDataEditor);
                                        break;


                                    case "chat":
                                        renderChatButton(blocks, i, (LinearLayout) formLayout,pos,formDataEditor);
                                        break;
                                }
                            }
                        }
                        break;

                    case "statement":
                        // heading and content are cast to CharSequence, so a non-text value in the
                        // statement map throws ClassCastException. A missing key leaves the
                        // TextView empty.
                        Object heading = blocks[i].getStatement().get("heading");
                        TextView mStatHead = new TextView(mContext);
                        mStatHead.setTextColor(mContext.getResources().getColor(R.color.black));
                        mStatHead.setText((CharSequence) heading);
                        ((LinearLayout) formLayout).addView(mStatHead);
                        TextView mContent = new TextView(mContext);
                        mContent.setTextColor(mContext.getResources().getColor(R.color.black));
                        Object content = blocks[i].getStatement().get("content");
                        mContent.setText((CharSequence) content);
                        ((LinearLayout) formLayout).addView(mContent);
                        LinearLayout.LayoutParams mContentParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mContentParam.setMargins(0, 0, 0, 25);
                        mContent.setLayoutParams(mContentParam);
                        break;

                    case "scope":

                        // Any scope block hides the form's save button for the whole form, not
                        // just for this section.
                        mSave.setVisibility(View.GONE);
                        // Scope items are drawn as a two-level list. Top items get a bullet and a
                        // 50px indent, and sub-items get a hollow circle and a 100px indent.
                        // Levels below that are not drawn.
                        for (int k = 0; k < blocks[i].getScope().length; k++) {
                            TextView mScopeTag = new TextView(mContext);
                            mScopeTag.setTextColor(mContext.getResources().getColor(R.color.black));
                            mScopeTag.setText(blocks[i].getScope()[k].getHeading());
                            mScopeTag.setTypeface(null, Typeface.BOLD);
                            LinearLayout.LayoutParams mScodeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mScodeParams.setMargins(0, 00, 0, 15);
                            mScopeTag.setLayoutParams(mScodeParams);
                            ((LinearLayout) formLayout).addView(mScopeTag);
                            if (blocks[i].getScope()[k].getItems() != null) {
                                for (int j = 0; j < blocks[i].getScope()[k].getItems().length; j++) {
                                    LinearLayout parent = new LinearLayout(mContext);
                                    parent.setOrientation(LinearLayout.HORIZONTAL);
                                    LinearLayout.LayoutParams mItemParAments = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mItemParAments.setMargins(50, 0, 0, 15);
                                    parent.setLayoutParams(mItemParAments);
                                    TextView mItemTag = new TextView(mContext);
                                    mItemTag.setTextColor(mContext.getResources().getColor(R.color.black));
                                    mItemTag.setText("\u2022");
                                    parent.addView(mItemTag);
                                    TextView mItemText = new TextView(mContext);
                                    mItemText.setTextColor(mContext.getResources().getColor(R.color.black));
                                    // The unformatted path below shows the content as plain text,
                                    // and only the formatted path is passed through the HTML
                                    // parser.
                                    if (blocks[i].getScope()[k].getItems()[j].getFormatting() != null) {
                                        String temp = "";
                                        // each formatting entry wraps a range of words in an HTML tag
                                        for (int l = 0; l < blocks[i].getScope()[k].getItems()[j].getFormatting().length; l++) {
                                            HashMap scopeMap = blocks[i].getScope()[k].getItems()[j].getFormatting()[l];
                                            String[] Items_array;
                                            // This is a reference comparison with the literal. It
                                            // holds only while temp is still the literal assigned
                                            // above, so after one formatting pass the rebuilt
                                            // string is split again and later ranges index into
                                            // the already tagged text.
                                            if (temp != "")
                                                Items_array = temp.split(" ");
                                            else
                                                Items_array = blocks[i].getScope()[k].getItems()[j].getContent().split(" ");
                                            // start and num_words arrive as strings in the
                                            // formatting map, so a missing or non-numeric value
                                            // throws NumberFormatException here. Example: start
                                            // "2", num_words "3" gives startText 2 and endText 5.
                                            int startText = Integer.parseInt((String) scopeMap.get("start"));
                                            // endText is the index just past the last word of the
                                            // range, yet the closing tag is placed after that
                                            // word. With start 2 and num_words 3, words 2 to 5 end
                                            // up inside the tag, four words rather than three.
                                            int endText = Integer.parseInt((String) scopeMap.get("start")) + Integer.parseInt((String) scopeMap.get("num_words"));
                                            temp = "";
                                            // Tags are glued onto the words themselves, and every
                                            // word gets a trailing space. If startText or endText
                                            // is beyond the word count, that tag is never written,
                                            // so an opening tag can be left unclosed.
                                            for (int p = 0; p < Items_array.length; p++) {
                                                if (p == startText) {
                                                    temp = temp + "<" + scopeMap.get("tag") + ">" + Items_array[p] + " ";
                                                } else if (p == endText) {
                                                    temp = temp.concat(Items_array[p] + "</" + scopeMap.get("tag") + "> ");
                                                } else {
                                                    temp = temp + Items_array[p] + " ";
                                                }
                                            }
                                            // The text is set again on each formatting pass, so
                                            // only the result after the last entry stays on
                                            // screen.
                                            mItemText.setText(Html.fromHtml(temp));
                                        }
                                    } else {
                                        mItemText.setText(blocks[i].getScope()[k].getItems()[j].getContent());
                                    }
                                    LinearLayout.LayoutParams mItemTextParAments = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    mItemTextParAments.setMargins(15, 0, 0, 0);
                                    mItemText.setLayoutParams(mItemTextParAments);
                                    parent.addView(mItemText);
                                    ((LinearLayout) formLayout).addView(parent);
                                    if (blocks[i].getScope()[k].getItems()[j].getItems() != null) {
                                        for (int m = 0; m < blocks[i].getScope()[k].getItems()[j].getItems().length; m++) {
                                            LinearLayout subParent = new LinearLayout(mContext);
                                            subParent.setOrientation(LinearLayout.HORIZONTAL);
                                            LinearLayout.LayoutParams mSubItemPars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            mSubItemPars.setMargins(100, 0, 0, 15);
                                            subParent.setLayoutParams(mSubItemPars);
                                            TextView mSubItemTag = new TextView(mContext);
                                            mSubItemTag.setTextColor(mContext.getResources().getColor(R.color.black));
                                            mSubItemTag.setText("\u25cb");
                                            subParent.addView(mSubItemTag);
                                            TextView mSubItemText = new TextView(mContext);
                                            mSubItemText.setTextColor(mContext.getResources().getColor(R.color.black));
                                            if (blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting() != null) {
                                                String temp = "";
                                                for (int n = 0; n < blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting().length; n++) {
                                                    HashMap scopeMap = blocks[i].getScope()[k].getItems()[j].getItems()[m].getFormatting()[n];
                                                    String[] itemsArray;
                                                    if (temp != "")
                                                        itemsArray = temp.split(" ");
                                                    else
                                                        itemsArray = blocks[i].getScope()[k].getItems()[j].getItems()[m].getContent().split(" ");
                                                    int startText = Integer.parseInt((String) scopeMap.get("start"));
                                                    int endText = Integer.parseInt((String) scopeMap.get("start")) + Integer.parseInt((String) scopeMap.get("num_words"));
                                                    temp = "";
                                                    for (int q = 0; q < itemsArray.length; q++) {
                                                        if (q == startText) {
                                                            temp = temp + "<" + scopeMap.get("tag") + ">" + itemsArray[q] + " ";
                                                        } else if (q == endText) {
                                                            temp = temp.concat(itemsArray[q] + "</" + scopeMap.get("tag") + "> ");
                                                        } else {
                                                            temp = temp + itemsArray[q] + " ";
                                                        }
                                                    }
                                                    mSubItemText.setText(Html.fromHtml(temp));
                                                }
                                            } else {
                                                mSubItemText.setText(blocks[i].getScope()[k].getItems()[j].getItems()[m].getContent());
                                            }
                                            LinearLayout.LayoutParams mSubItemTextPar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            mSubItemTextPar.setMargins(15, 0, 0, 0);
                                            mSubItemText.setLayoutParams(mSubItemTextPar);
                                            subParent.addView(mSubItemText);
                                            ((LinearLayout) formLayout).addView(subParent);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                }
            }

        }

        // iteration is not used in this method, so a chat button looks the same in every repeated
        // section.
        public void renderChatButton(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor) {

            Button cb=new Button(mContext);
            // The background drawable set on the next line replaces this colour.
            cb.setBackgroundColor(getResources().getColor(R.color.installs_green, null));
            cb.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.button_border,null));

            cb.setTextColor(getResources().getColor(R.color.white, null));

            cb.setText(blocks[pos].getQuestion().getPrompt());

            LinearLayout.LayoutParams Ov_cb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Ov_cb.setMargins(0, 0, 0, 50);
            cb.setLayoutParams(Ov_cb);

            cb.setPadding(10, 10, 10, 10);
            formLayout.addView(cb);

            cb.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // The chat URL is the chat_url string resource with the current user id
                    // appended as a query parameter. The id is not URL-encoded.
                    String user_id= Utility.getUserId();
                    final String s=getResources().getString(R.string.chat_url)+"?user_id="+user_id;
                    Log.d("launch chat","chat url= "+s);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(s));
                    // Without an app that handles ACTION_VIEW for this URI, startActivity throws
                    // ActivityNotFoundException.
                    startActivity(browserIntent, null);

                }
            });
        }



        // iteration picks the storage key: a value above 0 gives the "(iteration)" prefix, so each
        // repeated section keeps its own answer.
        public void renderNumberBox(Block[] blocks, int pos, LinearLayout formLayout, int iteration, SharedPreferences.Editor formDataEditor,Boolean isdependent){
            TextView prompt = new TextView(mContext);
            prompt.setTextColor(mContext.getResources().getColor(R.color.black));
            prompt.setText(blocks[pos].getQuestion().getPrompt());
            LinearLayout.LayoutParams prompt_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            prompt_params.setMargins(5, 00, 0, 10);
            prompt.setLayoutParams(prompt_params);
            formLayout.addView(prompt);

            final EditText answer = new EditText(mContext);
            answer.setInputType(InputType.TYPE_CLASS_NUMBER);
            answer.setBackgroundResource(R.drawable.dropdown_border);
            answer.setImeOptions(EditorInfo.IME_ACTION_DONE);
            answer.setSingleLine(true);
            LinearLayout.LayoutParams ans_edt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ans_edt.setMargins(0, 0, 0, 50);
            answer.setLayoutParams(ans_edt);
            answer.setPadding(10, 10, 10, 10);
            answer.setHint("Please answer here");
            // The "required" tag marks fields for checking by whatever later searches the layout
            // for it. getRequired is unboxed, so a null value throws here.
            if(blocks[pos].getQuestion().getRequired())
                answer.setTag("required");

            formLayout.addView(answer);

            SharedPreferences sharedPreferences = mContext.getSharedPreferences(savedFormDataKey,Context.MODE_PRIVATE);
            String questionKey;
            if(iteration>0){
                // Only the first element of the key array is used. This is not the Arrays.toString
                // form used for the Hiddencheck keys.
                questionKey = "("+iteration+")" + blocks[pos].getQuestion().getKey()[0];
            }else{
                questionKey= blocks[pos].getQuestion().getKey()[0];
            }
            String savedAnswer = sharedPreferences.getString(questionKey, "");
            // An empty stored answer counts as unanswered and leaves the hint visible.
            if(savedAnswer.length() != 0){
                answer.setText(savedAnswer);
            }

            final String savedFormFieldDataKey = questionKey;

            answer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke writes and commits synchronously, so the stored value always
                    // matches the field. Restoring the text above runs before the listener is
                    // attached, so it does not cause a write.
                    formDataEditor.putString(savedFormFieldDataKey, answer.getText().toString());
                    formDataEditor.commit();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }


    }
}
