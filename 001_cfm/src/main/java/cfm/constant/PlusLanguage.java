package cfm.constant;

/**
 * Only on NexStar+ PackageBundle operations can automatically be chosen based on language.
 * Unlike NexStar ZipPackages, the filenames per language are the same, just the contents are different.
 * Since this applies only to a if language choice- SHOW signifies that all updates are applicable,
 * AUTO means that the language should be intelligently determined and UKNOWN shouldn't be seen.
 * ALPHABET means program alphabet language bundle
 * ASIAN means program ASIAN language bundle
 * 
 */
public enum PlusLanguage {
  /**
   * The misspelled UKNOWN is the constant name as it stands; renaming it breaks callers and any
   * stored names.
   */
  UKNOWN, ALPHABET, ASIAN, AUTO, SHOW;
}
