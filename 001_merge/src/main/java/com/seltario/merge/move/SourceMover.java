package com.seltario.merge.move;

import com.seltario.merge.BlockRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves content into place: each placeholder block content control (tagged BlockRangeIDREF=N, as
 * ProcessAltChunk writes it) is replaced by the content of the control that BlockRange.encapsulate
 * made for N, and that control is removed.
 */
public class SourceMover {

	protected static Logger log = LoggerFactory.getLogger(SourceMover.class);

	private static final String REF_TAG = "BlockRangeIDREF=";

	public static void resolve(Document document) {

		List<Located> placeholders = new ArrayList<Located>();
		Map<String, Located> sources = new HashMap<String, Located>();
		collect(document.getBody().getContent(), placeholders, sources);

		for (Located placeholder : placeholders) {
			Located source = sources.get(placeholder.id);
			if (source == null) {
				log.warn("No content for placeholder " + placeholder.id);
				continue;
			}
			source.list.remove(indexOf(source.list, source.sdt));
			int index = indexOf(placeholder.list, placeholder.sdt);
			placeholder.list.remove(index);
			placeholder.list.addAll(index, source.sdt.getSdtContent().getContent());
		}
	}

	private static class Located {
		final List<Object> list;
		final SdtBlock sdt;
		final String id;

		Located(List<Object> list, SdtBlock sdt, String id) {
			this.list = list;
			this.sdt = sdt;
			this.id = id;
		}
	}

	/**
	 * Walks block-level content (table cells and content controls too), recording each tagged
	 * control with the list that holds it.
	 */
	private static void collect(List<Object> list, List<Located> placeholders, Map<String, Located> sources) {
		for (Object o : list) {
			Object u = XmlUtils.unwrap(o);
			if (u instanceof SdtBlock) {
				SdtBlock sdt = (SdtBlock) u;
				String tag = sdt.getSdtPr() == null || sdt.getSdtPr().getTag() == null ? null : sdt.getSdtPr().getTag().getVal();
				if (tag != null && tag.contains(REF_TAG)) {
					placeholders.add(new Located(list, sdt, tag.substring(tag.indexOf(REF_TAG) + REF_TAG.length())));
				} else if (tag != null && tag.startsWith(BlockRange.ID_TAG_PREFIX)) {
					sources.put(tag.substring(BlockRange.ID_TAG_PREFIX.length()), new Located(list, sdt, null));
				}
				if (sdt.getSdtContent() != null) {
					collect(sdt.getSdtContent().getContent(), placeholders, sources);
				}
			} else if (u instanceof ContentAccessor && !(u instanceof P)) {
				collect(((ContentAccessor) u).getContent(), placeholders, sources);
			}
		}
	}

	/**
	 * By identity, through any JAXBElement wrapper.
	 */
	private static int indexOf(List<Object> list, Object o) {
		for (int i = 0; i < list.size(); i++) {
			if (XmlUtils.unwrap(list.get(i)) == o) {
				return i;
			}
		}
		return -1;
	}
}
