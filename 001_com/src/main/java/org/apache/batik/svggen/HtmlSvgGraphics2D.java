package org.apache.batik.svggen;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SVGGraphics2D subclass allowing the generation of an SVG fragment
 * ready to be inserted into a HTML page. That is an SVG fragment
 * using style (vs presentation) attributes.
 *
 * @see org.apache.batik.svggen.SVGCSSStyler
 *
 */
public class HtmlSvgGraphics2D extends SVGGraphics2D {

    /**
     * Construct an SVGGraphics2D, to be used to generate a SVG fragment style
     * (vs presentation) attributes.
     *
     * @param  gc the generator context to be used
     *            to create SVG DOM elements.
     */
    public HtmlSvgGraphics2D(SVGGeneratorContext gc) {
        super(gc, false);
    }

    /**
     * Streams the SVG document described by the DOM tree
     * rooted at 'svgRoot' to the output stream or writer specified,
     * as CSS style attributes for each element instead of 
     * presentation attributes.
     * @param svgRoot the root of the DOM tree of the SVG document to stream
     *                out as CSS styled attributes for each element.
     * @param writer the destination to write to
     * @throws SVGGraphics2DIOException if there's an I/O error
     * @see #stream(Writer)
     */
    @Override
    public void stream(Element svgRoot, Writer writer)
            throws SVGGraphics2DIOException {
        // We need to wrap svgRoot in order to use the CSS-based SVG
        // generator to convert it into a SVG string representation.
        Node parent = svgRoot.getParentNode();
        // Record the sibling before detaching, so the finally block can put svgRoot back at the
        // same position.
        Node sib = svgRoot.getNextSibling();

        try {
            Document doc = svgRoot.getOwnerDocument();
            DocumentFragment wrapper = doc.createDocumentFragment();
            // Appending moves svgRoot out of its parent until the finally block returns it; a root
            // with no parent stays in this fragment.
            wrapper.appendChild(svgRoot);
            SVGCSSStyler.style(svgRoot);

            // We use a non-validating XML encode utility to write the
            // svg fragement into the character stream.
            XmlWriter.writeXml(svgRoot, writer, true /*escape*/);
            writer.flush();
        } catch (SVGGraphics2DIOException e) {
            // Errors go to the context's handler instead of propagating; the finally block still
            // reattaches svgRoot.
            generatorCtx.errorHandler.handleError(e);
        } catch (IOException e) {
            generatorCtx.errorHandler.handleError
                (new SVGGraphics2DIOException(e));
        } finally {
            // Put the svgRoot back into its previous parent.
            if (parent != null) {
                // A null sibling means svgRoot was the last child, so appending restores its
                // place.
                if (sib == null) {
                    parent.appendChild(svgRoot);
                } else {
                    parent.insertBefore(svgRoot, sib);
                }
            }
        }
    }
}
