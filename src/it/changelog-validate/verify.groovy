def log = new File(basedir, 'build.log').text
assert log.contains("Changelog's version block contains at least one valid entry.")
assert log.contains("Changelog file 'CHANGELOG-placeholders.md' requires at least one valid entry!")
