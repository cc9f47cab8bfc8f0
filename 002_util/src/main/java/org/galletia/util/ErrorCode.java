package org.galletia.util;

import java.util.ArrayList;

/**
 * hierarchical error codes utility
 */
public class ErrorCode {
    
	private final ArrayList<String> list = new ArrayList<String>();

	public ErrorCode() {
	}

	public ErrorCode(ErrorCode parent, String code) {
		if (parent != null) {
            // This copies the parent's entries at construction. Later changes to the parent are
            // not reflected.
            list.addAll(parent.list);
        }
		if (code != null) {
            list.add(code);
        }
	}
        
        public ErrorCode(String errorCode) {
            this(null, errorCode);
        }

	public int size() {
		return list.size();
	}

	/** handles ErrorCode support for not using ErrorCode */
	static public ErrorCode getErrorFromString(String errorCode) {
		if (errorCode == null) {
            return null;
        }
		return new ErrorCode(errorCode);
	}

	public void add(ErrorCode newError) {
		if (newError == null) {
            return;
        }
		list.addAll(newError.list);
	}

	public void add(String code) {
		list.add(code);
	}

	public void add(ErrorCode errorCode, String code) {
		add(errorCode);
		add(code);
	}

	public String getCode() {
		return getCode(1);
	}

	/**
	 * Returns the newest count entries, newest first. For example, with [a,b,c], getCode(2) gives
	 * ": c: b". A count above the size is capped at the size.
	 */
	public String getCode(int count) {
        if (count < 1) return "";
		int size = list.size();
		if (size == 0) {
            return ": <empty>";
        }
                if(count>size)count = size;
		StringBuilder sb = new StringBuilder();
		// newest entries first
		for (int i = size-1; i>=size-count; i--) {
                        sb.append(": ").append(list.get(i));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		int size = list.size();
		// Forces index 1 for an empty list so toString gives ": <empty>" rather than the "" that
		// index 0 would return.
		if (size == 0) size=1;
                return getCode(size);
	}
}
