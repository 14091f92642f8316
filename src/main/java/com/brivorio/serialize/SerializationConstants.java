/*
 * Declares constants and no behaviour: boolean flags that pick which name parts of elements and
 * attributes are sent, default values for parts that are not sent, and single-character codes that
 * tag events, attribute markers and the three string forms.
 */
package com.brivorio.serialize;

/**
 * Every field in an interface is implicitly public, static and final, so a class in this package
 * that implements this interface can read them without a qualifier.
 */
interface SerializationConstants {
    //
    // flags
    //
    
    boolean transmitAttributeNSUri=true;
    boolean transmitAttributeLocalName=true;
    boolean transmitAttributeQName=false;
    boolean transmitAttributeType=false;
    
    boolean transmitNSUri=true;
    boolean transmitLocalName=true;
    boolean transmitQName=false;
    
    String defaultAttributeNSUri=null;
    String defaultAttributeLocalName=null;
    String defaultAttributeQName=null;
    String defaultAttributeType="CDATA";
    
    String defaultNSUri=null;
    String defaultLocalName=null;
    String defaultQName=null;
    
    //
    // method dispatch
    //
    
    char METHOD_startElement='E';
    char METHOD_endElement='e';
    char METHOD_startDocument='D';
    char METHOD_endDocument='d';
    char METHOD_characters='C';
    char ATTRIBUTE_next='A';
    char ATTRIBUTE_done='a';
    char STRING_value='S';
    char STRING_null='N';
    char STRING_empty='n';
    
    static final String LAST_NS_URI="*";
}
