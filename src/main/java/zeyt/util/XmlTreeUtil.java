/*
 * Walks DOM trees without recursion. getNext steps through nodes in preorder, optionally bounded
 * by a root, filtered by a node-type bit mask and able to skip blank text; its overloads only fill
 * in defaults. traverse replays a subtree as SAX ContentHandler events, with AttrNodes presenting
 * an element's attributes as SAX Attributes, and keeps a depth counter to check that the walk
 * climbed back to the root.
 */
package zeyt.util;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/*
 * nd=XmlTreeUtil.getNext(nd,startNd)
 * nd=XmlTreeUtil.getNext(nd,null)
 */
public class XmlTreeUtil{

	private XmlTreeUtil(){
	}

	/**
	 * With no root, the search can run past nd's subtree to the end of the document.
	 */
	public static Element getNextElement(Node nd){
		return((Element)getNext(nd,null,true,1<<Node.ELEMENT_NODE,true));
	}

	/**
	 * With traverseDown false, the walk never enters the children of nd or of any skipped node; it
	 * moves only to following siblings and the siblings of ancestors.
	 */
	public static Element getNextElement(Node nd, boolean traverseDown){
		return((Element)getNext(nd,null,traverseDown,1<<Node.ELEMENT_NODE,true));
	}

	// 8190: bits of all DOM node types (1 << type)
	public static Node getNext(Node nd, Node root){
		return(getNext(nd,root,true,8190,true));
	}

	public static Node getNext(Node nd){
		return(getNext(nd,null,true,8190,true));
	}

	public static Node getNext(Node nd, Node root, int nodeTypes){
		return(getNext(nd,root,true,nodeTypes,true));
	}

	public static Node getNext(Node nd, Node root, boolean ignoreEmptyTextNode){
		return(getNext(nd,root,true,8190,ignoreEmptyTextNode));
	}

	public static Node getNext(Node nd, Node root, int nodeTypes, boolean ignoreEmptyTextNode){
		return(getNext(nd,root,true,nodeTypes,ignoreEmptyTextNode));
	}

	// nodeTypes is a bit mask of (1 << node type)
	public static Node getNext(Node nd, Node root, boolean bTraverseDown, int nodeTypes, boolean ignoreEmptyTextNode){
		int type;
		boolean skip;
		// Blank-text skipping applies only when text nodes are in the mask; with nodeTypes
		// 1<<Node.ELEMENT_NODE, only elements come back whatever the flag.
		ignoreEmptyTextNode=ignoreEmptyTextNode&&((nodeTypes&(1<<Node.TEXT_NODE))!=0);
		// skip is reset on every pass, so bTraverseDown also governs how nodes rejected by the
		// filter are stepped past.
		for(skip=bTraverseDown; ; skip=bTraverseDown){
			nd=_getNext_Preorder(nd,root,skip);
			if(nd==null)
				return(null);
			type=1<<nd.getNodeType();
			if((nodeTypes&type)==0)
				continue;
			// Matching non-text nodes return at once; a text node returns only if its value is not
			// blank.
			if(!ignoreEmptyTextNode||((type&(1<<Node.TEXT_NODE))==0))
				return(nd);
			String value=nd.getNodeValue();
			if(!StringUtils.isBlank(value))
				return(nd);
		}
	}

	/**
	 * One preorder step: the first child when descending, otherwise the next sibling of nd or of
	 * its nearest ancestor that has one, stopping when the climb reaches root. With A holding B
	 * (which holds C) and then D, and root A: from C the climb passes B and returns D; from D it
	 * reaches A and returns null.
	 */
	private static Node _getNext_Preorder(Node nd, Node root, boolean bTraverseDown){
		if(nd==null)
			return(null);
		Node n=null;
		if(bTraverseDown){
			n=nd.getFirstChild();
			if(n!=null)
				return(n);
		}
		do{
			// root is tested before its sibling is read, so the walk never leaves root's subtree.
			if(nd==root)
				break;
			if(nd==null)
				break;
			n=nd.getNextSibling();
			if(n!=null)
				return(n);
			nd=nd.getParentNode();
		}while(nd!=null);
		return(null);
	}

	//helper for traversal
	public static class AttrNodes implements Attributes{
		/**
		 * Indexes used by this class are positions in el's NamedNodeMap.
		 */
		Element el;
		NamedNodeMap nnm;

		AttrNodes(Element _el){
			el=_el;
			nnm=el.getAttributes();
		}

		@Override
		public int getLength(){
			return(nnm.getLength());
		}

		@Override
		public String getURI(int index){
			return(nnm.item(index).getNamespaceURI());
		}

		@Override
		public String getLocalName(int index){
			return(nnm.item(index).getLocalName());
		}

		@Override
		public String getQName(int index){
			return(nnm.item(index).getNodeName());
		}

		@Override
		public String getType(int index){
			// No attribute type information is available, so every getType variant ends up
			// returning null.
			return(null);
		}

		@Override
		public String getValue(int index){
			return(nnm.item(index).getNodeValue());
		}

		@Override
		public int getIndex(String uri, String localName){
			// Returns the position holding the same object as the named lookup; -1 when the
			// attribute is absent.
			for(int i=0; i<nnm.getLength(); i++)
				if(nnm.item(i)==nnm.getNamedItemNS(uri,localName))
					return(i);
			return(-1);
		}

		@Override
		public int getIndex(String qName){
			for(int i=0; i<nnm.getLength(); i++)
				if(nnm.item(i)==nnm.getNamedItem(qName))
					return(i);
			return(-1);
		}

		@Override
		public String getType(String uri, String localName){
			for(int i=0; i<nnm.getLength(); i++)
				if(nnm.getNamedItemNS(uri,localName)!=null)
					return(getType(i));
			return(null);
		}

		@Override
		public String getType(String qName){
			for(int i=0; i<nnm.getLength(); i++)
				if(nnm.getNamedItem(qName)!=null)
					return(getType(i));
			return(null);
		}

		@Override
		public String getValue(String uri, String localName){
			// Delegates to the element, so a missing attribute yields DOM's empty string here.
			return(el.getAttributeNS(uri,localName));
		}

		@Override
		public String getValue(String qName){
			return(el.getAttribute(qName));
		}
	}

	/**
	 * Sends startElement and endElement for every element below root, characters for text and
	 * CDATA, and processingInstruction for PIs; comments, entity references and other types send
	 * nothing. The tag name serves as both localName and qName. Root's own events are sent only
	 * when traverseRoot is set.
	 */
	public static void traverse(Node root, ContentHandler handler, boolean traverseRoot) throws SAXException{
		Node node, n, n1;
		int depth;
		node=root;
		depth=0;
		if(traverseRoot){
			if(root instanceof Document){
				handler.startDocument();
			}
			else
				if(root instanceof Element){
					Element el=(Element)node;
					handler.startElement(el.getNamespaceURI(),el.getTagName(),el.getTagName(),new AttrNodes(el));
				}
		}
		for(; node!=null; ){
			n=node.getFirstChild();
			if(n instanceof Element){
				Element el=(Element)node.getFirstChild();
				if(el!=null){
					node=el;
					++depth;
					handler.startElement(el.getNamespaceURI(),el.getTagName(),el.getTagName(),new AttrNodes(el));
					continue;
				}
			}
			else
				if(n instanceof CDATASection){
					CDATASection cdata=(CDATASection)n;
					String s=cdata.getData();
					handler.characters(s.toCharArray(),0,s.length());
				}
				else
					if(n instanceof CharacterData&&!(n instanceof Comment)){
						CharacterData cdata=(CharacterData)n;
						String s=cdata.getData();
						handler.characters(s.toCharArray(),0,s.length());
					}
					else
						if(n instanceof Comment||n instanceof EntityReference||n instanceof Text){
							;
						}
						else
							if(n instanceof Entity){
								;
							}
							else
								if(n instanceof ProcessingInstruction){
									ProcessingInstruction pi=(ProcessingInstruction)n;
									handler.processingInstruction(pi.getTarget(),pi.getData());
								}
								else
									if(n instanceof Document||n instanceof DocumentFragment||n instanceof DocumentType||n instanceof Notation){
										;
									}
			// step onto a non-element first child so that its siblings are visited too
			if(n!=null&&!(n instanceof Element)){
				node=n;
				++depth;
			}
			// Closes node (endElement, or endDocument for a nested Document) and reports its next
			// sibling; with no sibling, depth drops and the climb repeats on the parent, which is
			// then closed. Reaching root stops the walk without closing root here. For root a
			// holding text x and then an empty b: characters(x), startElement(b), endElement(b),
			// and then the climb hits a.
			for(; ; ){
				if(node==root)
					node=null;
				if(node==null)
					break;
				if(node instanceof Document)
					handler.endDocument();
				else
					if(node instanceof Element){
						Element el=(Element)node;
						handler.endElement(el.getNamespaceURI(),el.getTagName(),el.getTagName());
					}
				n1=node.getNextSibling();
				if(n1!=null){
					node=n1;
					if(n1 instanceof Element){
						Element el=(Element)n1;
						handler.startElement(el.getNamespaceURI(),el.getTagName(),el.getTagName(),new AttrNodes(el));
						break;
					}
					else
						if(n1 instanceof CDATASection){
							CDATASection cdata=(CDATASection)n1;
							String s=cdata.getData();
							handler.characters(s.toCharArray(),0,s.length());
						}
						else
							if(n1 instanceof CharacterData&&!(n1 instanceof Comment)){
								CharacterData cdata=(CharacterData)n1;
								String s=cdata.getData();
								handler.characters(s.toCharArray(),0,s.length());
							}
							else
								if(n1 instanceof Comment||n1 instanceof EntityReference||n1 instanceof Text){
									;
								}
								else
									if(n1 instanceof Entity){
										;
									}
									else
										if(n1 instanceof ProcessingInstruction){
											ProcessingInstruction pi=(ProcessingInstruction)n1;
											handler.processingInstruction(pi.getTarget(),pi.getData());
										}
										else
											if(n1 instanceof Document||n1 instanceof DocumentFragment||n1 instanceof DocumentType||n1 instanceof Notation){
												;
											}
					// A non-element sibling becomes the current node; since it has no children,
					// the next pass comes straight back here to move past it.
					break;
				}
				--depth;
				node=node.getParentNode();
			}
		}
		if(traverseRoot){
			if(root instanceof Document){
				handler.endDocument();
			}
			else
				if(root instanceof Element){
					Element el=(Element)root;
					handler.endElement(el.getNamespaceURI(),el.getTagName(),el.getTagName());
				}
		}
		// depth counts levels entered minus levels left; a balanced walk ends at zero, and a
		// positive value raises RuntimeException.
		if(depth>0)
			throw new RuntimeException("Error in traversal, depth="+depth);
	}
}
