/*
 * Reads one stored key from a buffer by its class id and lets key loaders check the query filter
 * during the read.
 */
package com.elbenia.sflowtrend.query;

import com.elbenia.sflowtrend.query2.AbstractFilter;
import com.elbenia.sflowtrend.support.BinaryValue;
import com.elbenia.sflowtrend.support.IllegalClassIDException;
import com.elbenia.sflowtrend.support.PersistentLoader;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class KeyReader<KeyType,ValueType> extends PersistentLoader<KeyType>
{
   public KeyType readKey(ByteBuffer bbuf, AbstractFilter<KeyType,ValueType> filter)
   throws BufferUnderflowException, IllegalClassIDException
   {
      int classId = readId(bbuf);
      BinaryValue value = lookup(classId);
      if (value instanceof KeyLoader)
      {
         // key loaders apply the filter while reading
         return ((KeyLoader<KeyType>)value).loadFiltered(bbuf, classId, filter, this);
      }
      else
      {
         // Any other stored type is read in full, and the filter is not applied here.
         KeyType rv = (KeyType)value.read(bbuf, classId, this);
         return rv;
      }
   }
}
