/*
 * Holds a float cost and an integer tag for mesh elements, where a fixed sentinel value means no
 * tag is set.
 */
package com.brivorio.master.polyreduce;

public class Tagged{
   float cost=0;
   // 0xffffffd1 (-47) marks an untagged object
   int tag = 0xffffffd1;
   boolean hasTag(){
     return tag != 0xffffffd1;
   }
   void clearTag(){
     tag = 0xffffffd1;
   }
   int getTag(){
     return tag;
   }
   void setTag(int t){
     tag = t;
   }
   void setCost(float k){
     cost = k;
   }
   float getCost(){
     return cost;
   }
 }
