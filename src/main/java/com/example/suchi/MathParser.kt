/*
 * Evaluates arithmetic with + - * / and parentheses by recursive descent, where expr handles sums,
 * term handles products and factor handles numbers or bracketed groups. They all share the cursor
 * i, so precedence comes from how the calls nest: "2+3*4" gives 14.
 */
package com.example.suchi

class MathParser(private val s: String) {
    private var i = 0
    // Input left unread, such as "2(3" or "2)", is rejected like any other bad input.
    fun parse(): Double = expr().also { if (i < s.length) throw NumberFormatException("unexpected '${s[i]}'") }
    /**
     * Left-associative: "8-2-1" evaluates as (8-2)-1, which is 5.
     */
    private fun expr(): Double { var r = term(); while (i < s.length && (s[i]=='+'||s[i]=='-')) { val op=s[i++]; val r2=term(); r=if(op=='+') r+r2 else r-r2 }; return r }
    /**
     * Division follows Double rules, so "1/0" returns Infinity instead of throwing.
     */
    private fun term(): Double { var r = factor(); while (i < s.length && (s[i]=='*'||s[i]=='/')) { val op=s[i++]; val r2=factor(); r=if(op=='*') r*r2 else r/r2 }; return r }
    private fun factor(): Double {
        // A missing ')' is accepted: "(2+3" returns 5.
        if (i < s.length && s[i]=='(') { i++; val r=expr(); if (i < s.length && s[i]==')') i++; return r }
        val start=i
        if (i < s.length && (s[i]=='-' || s[i]=='+')) i++
        while (i < s.length && (s[i].isDigit() || s[i]=='.')) i++
        return s.substring(start, i).toDouble()
    }
}
