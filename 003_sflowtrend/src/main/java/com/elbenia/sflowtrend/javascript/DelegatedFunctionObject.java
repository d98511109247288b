package com.elbenia.sflowtrend.javascript;

import java.lang.reflect.Member;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;

/**
 * A FunctionObject with an explicitly provided Scriptable to use as a delegate. This delegate
 * becomes the target of the actual function call.
 */
public class DelegatedFunctionObject extends FunctionObject {

  private static final long serialVersionUID = 0L;
  
  
  Scriptable delegate;
  
  public DelegatedFunctionObject(String name, Member methodOrConstructor, Scriptable scope, Scriptable delegate) {
    super(name, methodOrConstructor, scope);
    this.delegate = delegate;
  }

  @Override
  public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args){
    // Ignores the script's this object and always invokes the function on the fixed delegate.
    return super.call(context, scope, delegate, args);
  }
}
