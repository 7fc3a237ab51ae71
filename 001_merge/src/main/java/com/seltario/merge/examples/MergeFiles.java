package com.seltario.merge.examples;

import com.seltario.merge.BlockRange;
import com.seltario.merge.DocumentBuilderIncremental;

import java.io.File;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * Example: merges the .docx files named on the command line, with the defaults.
 * Usage: MergeFiles output.docx input1.docx input2.docx ...
 */
public class MergeFiles {

	public static void main(String[] args) throws Exception {
		DocumentBuilderIncremental builder = new DocumentBuilderIncremental();
		for (int i = 1; i < args.length; i++) {
			WordprocessingMLPackage pkg = WordprocessingMLPackage.load(new File(args[i]));
			builder.addBlockRange(new BlockRange(pkg), i == args.length - 1);
		}
		builder.finish().save(new File(args[0]));
	}
}
