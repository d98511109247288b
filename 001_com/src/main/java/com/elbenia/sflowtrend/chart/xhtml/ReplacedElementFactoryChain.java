package com.elbenia.sflowtrend.chart.xhtml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xhtmlrenderer.extend.ReplacedElement;
import org.xhtmlrenderer.extend.ReplacedElementFactory;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.LayoutContext;
import org.xhtmlrenderer.render.BlockBox;
import org.xhtmlrenderer.simple.extend.FormSubmissionListener;

/**
 * Delegates to a chain of factories; the first non-null element wins.
 */
public class ReplacedElementFactoryChain implements ReplacedElementFactory {
    private List<ReplacedElementFactory> factories = new ArrayList<ReplacedElementFactory>();

    public ReplacedElementFactoryChain() {
    }

    /**
     * Adds the specified factory to the chain of factories. Newly added
     * factories are added to the front, such that ones added last are queried
     * first.
     * 
     * @param factory
     */
    public void addFactory(ReplacedElementFactory factory) {
        // Inserting at index 0 means the factory added last is queried first.
        factories.add(0, factory);
    }

    @Override
    public ReplacedElement createReplacedElement(LayoutContext c, BlockBox box, UserAgentCallback uac, int cssWidth, int cssHeight) {
        // The first factory to return a non-null element wins, so chain order decides precedence.
        for(ReplacedElementFactory rpf : factories) {
            ReplacedElement element = rpf.createReplacedElement(c, box, uac, cssWidth, cssHeight);
            if (element != null) return element;
        }
        
        return null;
    }

    @Override
    public void remove(Element e) {
        // Remove, reset and listener calls go to every factory, not just the first.
        for(ReplacedElementFactory rpf : factories) {
            rpf.remove(e);
        }
    }

    @Override
    public void reset() {
        for(ReplacedElementFactory rpf : factories) {
            rpf.reset();
        }
    }

    @Override
    public void setFormSubmissionListener(FormSubmissionListener listener) {
        for(ReplacedElementFactory rpf : factories) {
            rpf.setFormSubmissionListener(listener);
        }
    }

}
