/*
 * Holds one block of a form: two ordering numbers, a type string, a single Question, an array of
 * Scope entries and an untyped statement map. Every field is read and written only through plain
 * accessors with no checks, so any of them may be null. Field names are kept in snake case, and
 * none carries @SerializedName.
 */
package com.brimerex.installs.models.formModel;

import java.util.HashMap;

public class Block{


    private Integer position;
    private Integer block_pos;
    private String block_type;
    private Question question;
    private Scope[] scope;
    /**
     * Raw HashMap, so keys and values come back as Object and callers must cast what they read.
     */
    private HashMap statement;

    public HashMap getStatement() {return statement; }

    public Scope[] getScope() {return scope; }

    public void setScope(Scope[] scope) {
        this.scope = scope;
    }

    public void setStatement(HashMap statement) {
        this.statement = statement;
    }

    public Integer getPosition(){
        return position;
    }
    public void setPosition(Integer position){
        this.position = position;
    }

    public Integer getBlock_pos(){
        return block_pos;
    }
    public void setBlock_pos(Integer block_pos){
        this.block_pos = block_pos;
    }

    public String getBlock_type(){
        return block_type;
    }
    public void setBlock_type(String block_type){
        this.block_type = block_type;
    }

    public Question getQuestion() {
        return question;

    }



    /**
     * Sets the single question field despite the plural name; its reader is getQuestion.
     */
    public void setQuestions(Question question) {
        this.question =  question;

    }
    /**
     * Leaves out scope and statement, so two blocks that differ only there print the same text.
     */
    @Override
    public String toString() {
        return "Block{" +
                "position=" + position +
                "block_pos=" + block_pos +
                ", block_type='" + block_type + '\'' +
                ", questions=" + question +
                '}';
    }

}
